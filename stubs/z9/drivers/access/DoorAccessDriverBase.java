// Stand-in for the host platform's class of the same name.
package z9.drivers.access;

import z9.drivers.access.dataformat.BitBuffer;
import z9.om.cred.Cred;

public class DoorAccessDriverBase {
    /** The cred's number as big-endian bytes. */
    public static BitBuffer credToBitBuffer(Cred cred) {
        if (cred.cardPin == null || cred.cardPin.credNum == null) {
            throw new IllegalArgumentException("cred " + cred.unid + " has no credNum");
        }
        return new BitBuffer(cred.cardPin.credNum.toByteArray());
    }
}
