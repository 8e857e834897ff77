// Stand-in for the host platform's class of the same name.
package z9.om.dev.types;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class Door extends Dev {
    public DoorConfig doorConfig;

    public Door() {
        devType = DevType.DOOR;
    }

    public DoorConfig getDoorConfig() {
        return doorConfig;
    }
}
