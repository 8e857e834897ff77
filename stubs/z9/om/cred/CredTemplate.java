// Stand-in for the host platform's class of the same name.
package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class CredTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer unid;

    @Embedded
    public CardPinTemplate cardPinTemplate;
}
