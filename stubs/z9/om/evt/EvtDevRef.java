// Stand-in for the host platform's class of the same name.
package z9.om.evt;

import z9.om.dev.Dev;
import z9.xml.UnidRef;

public class EvtDevRef extends UnidRef {
    public EvtDevRef(Dev o) {
        super("Dev", o.unid);
    }
}
