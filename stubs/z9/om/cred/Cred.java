// Stand-in for the host platform's class of the same name. Only the fields that queries read are
// mapped; the rest stay in memory, as the host's object graph.
package z9.om.cred;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import z9.om.Account;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.cred.priv.PrivExclusion;
import z9.om.credholder.CredHolder;

@Entity
public class Cred {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer unid;

    @Embedded
    public CardPin cardPin;

    @ManyToOne
    public CredTemplate credTemplate;

    @ManyToOne
    public Account account;

    @Embedded
    public EncryptionKeyRef encryptionKeyRef;

    @Transient
    public CredHolder credHolder;
    @Transient
    public Date effective;
    @Transient
    public Date expires;
    @Transient
    public DoorAccessModifiers doorAccessModifiers;
    @Transient
    public final Set<CredPrivBinding> privBindings = new LinkedHashSet<>();
    @Transient
    public final Set<PrivExclusion> privExclusions = new LinkedHashSet<>();
}
