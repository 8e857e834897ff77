// Stand-in for the host platform's class of the same name.
package z9.util;

import java.util.Objects;

public class NullSafe {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
