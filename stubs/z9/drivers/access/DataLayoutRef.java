// Stand-in for the host platform's class of the same name.
package z9.drivers.access;

import z9.om.cred.datalayout.DataLayout;
import z9.xml.UnidRef;

public class DataLayoutRef extends UnidRef {
    public DataLayoutRef(DataLayout o) {
        super("DataLayout", o.unid);
    }
}
