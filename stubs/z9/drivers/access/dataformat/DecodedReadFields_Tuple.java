// Stand-in for the host platform's class of the same name: the fields decoded from a read.
package z9.drivers.access.dataformat;

import java.math.BigInteger;

public class DecodedReadFields_Tuple {
    public BigInteger credNum;
    public Integer facilityCode;
}
