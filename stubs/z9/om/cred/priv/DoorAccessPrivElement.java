// Stand-in for the host platform's class of the same name: one target of a door privilege. The device
// group and elevator floor targets are only tested for presence here.
package z9.om.cred.priv;

import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

public class DoorAccessPrivElement {
    public Integer unid;
    public Door door;
    public ControlledArea controlledArea;
    public Object devGroup;
    public Object elevatorFloor;
    public SchedRestriction schedRestriction;
}
