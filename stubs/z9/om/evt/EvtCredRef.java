// Stand-in for the host platform's class of the same name.
package z9.om.evt;

import z9.om.cred.Cred;
import z9.xml.UnidRef;

public class EvtCredRef extends UnidRef {
    public EvtCredRef(Cred o) {
        super("Cred", o.unid);
    }
}
