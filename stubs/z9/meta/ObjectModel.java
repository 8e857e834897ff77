// Stand-in for the host platform's class of the same name. Nothing here is a persistence proxy, so a cast is enough.
package z9.meta;

public class ObjectModel {
    public static <T> T proxySafeCast(Object o, Class<T> cls) {
        return cls.cast(o);
    }
}
