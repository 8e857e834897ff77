// Stand-in for the host platform's interface of the same name.
package z9.platform;

import z9.daemon.Z9DaemonGlobals;

public interface PresentCredProcessorFactory {
    PresentCredProcessor create(Z9DaemonGlobals daemonGlobals);
}
