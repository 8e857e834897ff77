// Stand-in for the host platform's class of the same name.
package z9.om.dev.types;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class ControlledArea extends Dev {
    public ControlledAreaConfig controlledAreaConfig;

    public ControlledArea() {
        devType = DevType.CONTROLLED_AREA;
    }

    public ControlledAreaConfig getControlledAreaConfig() {
        return controlledAreaConfig;
    }
}
