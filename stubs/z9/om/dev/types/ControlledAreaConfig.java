// Stand-in for the host platform's class of the same name.
package z9.om.dev.types;

import z9.om.dev.AliroReaderGroupConfig;

public class ControlledAreaConfig {
    public AliroReaderGroupConfig aliroReaderGroupConfig;
}
