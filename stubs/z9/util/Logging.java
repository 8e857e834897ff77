// Stand-in for the host platform's class of the same name.
package z9.util;

import z9.om.cred.priv.DoorAccessModifiers;

public class Logging {
    public static String doorAccessModifiersToString(DoorAccessModifiers m) {
        if (m == null) return "null";
        return "administrator=" + m.administrator + " extDoorTime=" + m.extDoorTime;
    }
}
