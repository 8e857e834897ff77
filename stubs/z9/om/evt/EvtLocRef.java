// Stand-in for the host platform's class of the same name.
package z9.om.evt;

import z9.om.dev.Dev;
import z9.xml.UnidRef;

public class EvtLocRef extends UnidRef {
    public EvtLocRef(Dev o) {
        super("Loc", o.unid);
    }
}
