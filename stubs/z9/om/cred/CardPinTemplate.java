// Stand-in for the host platform's class of the same name.
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class CardPinTemplate {
    @Enumerated(EnumType.STRING)
    public CredTechnology credTechnology;
}
