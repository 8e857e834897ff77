// Stand-in for the host platform's class of the same name: ECDSA P-256 verification of raw r||s signatures.
package z9.drivers.pkoc;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

public class PkocCredential {
    /** True when the 64-byte raw r||s signature over data verifies with the public key. */
    public static boolean verify(byte[] data, byte[] rawRS, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(rawRS);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
