// Stand-in for the host platform's class of the same name.
package z9.drivers.access;

import java.util.Date;

import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.credholder.CredHolder;

public class AccessTransaction {
    /** A new copy of the cred's modifiers, which the caller may change. */
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        return copy(cred.doorAccessModifiers);
    }

    /** A new copy of the holder's modifiers, which the caller may change. */
    public static DoorAccessModifiers getDoorAccessModifiers(CredHolder credHolder) {
        return copy(credHolder.doorAccessModifiers);
    }

    public static Date getEffective(Cred cred) {
        return cred.effective;
    }

    public static Date getExpires(Cred cred) {
        return cred.expires;
    }

    private static DoorAccessModifiers copy(DoorAccessModifiers modifiers) {
        DoorAccessModifiers out = new DoorAccessModifiers();
        if (modifiers != null) out.apply(modifiers);
        return out;
    }
}
