// Stand-in for the host platform's class of the same name.
package z9.om.evt;

import z9.om.credholder.CredHolder;
import z9.xml.UnidRef;

public class EvtCredHolderRef extends UnidRef {
    public EvtCredHolderRef(CredHolder o) {
        super("CredHolder", o.unid);
    }
}
