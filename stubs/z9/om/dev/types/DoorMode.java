// Stand-in for the host platform's class of the same name: the mode a door is in.
package z9.om.dev.types;

public class DoorMode {
    public enum StaticState { LOCKED, UNLOCKED }

    public boolean allowCard;
    public Boolean blocked;
    public Boolean emergency;
    /** Null when the door is not held statically locked or unlocked. */
    public StaticState staticState;

    public static boolean doorStaticallyLocked(DoorMode mode) {
        return mode.staticState == StaticState.LOCKED;
    }

    public static boolean doorStaticallyUnlocked(DoorMode mode) {
        return mode.staticState == StaticState.UNLOCKED;
    }
}
