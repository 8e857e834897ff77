// Stand-in for the host platform's interface of the same name.
package z9.platform;

import org.hibernate.Session;

import z9.config.KeystoreConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.drivers.DevActionBadRequestException;
import z9.om.dev.Dev;
import z9.om.dev.actions.PresentCredDevActionParams;
import z9.om.dev.types.Controller;

public interface PresentCredProcessor {
    PresentCredProcessorResult onPresentCred(Controller controller, DbFacade dbFacade, Session session, Dev dev,
        PresentCredDevActionParams params, Z9DaemonGlobals daemonGlobals, KeystoreConfig keystoreConfig, String logPrefix)
        throws DevActionBadRequestException;
}
