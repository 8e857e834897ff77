// Stand-in for the host platform's class of the same name.
package z9.om.cred;

import java.math.BigInteger;

import javax.persistence.Embeddable;

@Embeddable
public class CardPin {
    public BigInteger credNum;
}
