// Stand-in for the host platform's class of the same name: names an EncryptionKey by its identifier.
package z9.om.cred.encryptionkeys;

import javax.persistence.Embeddable;

@Embeddable
public class EncryptionKeyRef {
    public String keyIdentifier;
}
