// Stand-in for the host platform's licence facade. The host's licence service is not here, so this
// stand-in always refuses: no key, setting, date or flag makes it pass.
package z9.license;

import z9.om.Account;
import z9.om.dev.DevPlatform;

public class LicenseFacade {
    public static boolean checkDevPlatform(DevPlatform devPlatform, Account account) {
        return false;
    }
}
