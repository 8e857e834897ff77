// Stand-in for the host platform's class of the same name.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends UnidRef {
    public DoorRef(Door o) {
        super("Door", o.unid);
    }
}
