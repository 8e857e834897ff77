// Stand-in for the host platform's class of the same name: a stored key's bytes, under an identifier and an account.
package z9.om.cred.encryptionkeys;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.Account;

@Entity
public class EncryptionKey {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer unid;

    public String algorithm;
    public Integer keySize;
    public String keyIdentifier;

    @Column(length = 1024)
    public byte[] bytes;

    @ManyToOne
    public Account account;

    public EncryptionKey() {
    }

    public EncryptionKey(String algorithm, Integer keySize, String keyIdentifier, byte[] bytes) {
        this.algorithm = algorithm;
        this.keySize = keySize;
        this.keyIdentifier = keyIdentifier;
        this.bytes = bytes;
    }
}
