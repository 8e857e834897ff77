// Stand-in for the host platform's class of the same name.
package z9.xml;

import z9.om.cred.Cred;

public class CredRef extends UnidRef {
    public CredRef(Cred o) {
        super("Cred", o.unid);
    }
}
