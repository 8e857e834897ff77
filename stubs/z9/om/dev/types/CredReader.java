// Stand-in for the host platform's class of the same name.
package z9.om.dev.types;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class CredReader extends Dev {
    public CredReader() {
        devType = DevType.CRED_READER;
    }
}
