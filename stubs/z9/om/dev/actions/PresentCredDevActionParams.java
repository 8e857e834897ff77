// Stand-in for the host platform's class of the same name: a presented credential.
package z9.om.dev.actions;

import z9.om.cred.CredTechnology;

public class PresentCredDevActionParams {
    public final CredTechnology credTechnology;
    public final byte[] credContents;

    public PresentCredDevActionParams(CredTechnology credTechnology, byte[] credContents) {
        this.credTechnology = credTechnology;
        this.credContents = credContents;
    }
}
