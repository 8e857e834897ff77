// Stand-in for the host platform's class of the same name: flags that change how a door grants access.
package z9.om.cred.priv;

public class DoorAccessModifiers {
    public Boolean administrator;
    public Boolean extDoorTime;

    /** Lays the other's set fields over this one's. */
    public void apply(DoorAccessModifiers other) {
        if (other.administrator != null) administrator = other.administrator;
        if (other.extDoorTime != null) extDoorTime = other.extDoorTime;
    }

    /** A field is true where any input's is. */
    public static DoorAccessModifiers combine_LeastRestrictive(DoorAccessModifiers... modifiers) {
        DoorAccessModifiers out = new DoorAccessModifiers();
        out.administrator = false;
        out.extDoorTime = false;
        for (DoorAccessModifiers m : modifiers) {
            out.administrator |= Boolean.TRUE.equals(m.administrator);
            out.extDoorTime |= Boolean.TRUE.equals(m.extDoorTime);
        }
        return out;
    }
}
