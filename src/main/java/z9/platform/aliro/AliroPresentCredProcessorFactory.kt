/*
 * Creates a new AliroPresentCredProcessor on every create call and does not use the daemon globals
 * passed in.
 */
package z9.platform.aliro

import z9.daemon.Z9DaemonGlobals
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorFactory

class AliroPresentCredProcessorFactory : PresentCredProcessorFactory
{
    override fun create(daemonGlobals: Z9DaemonGlobals): PresentCredProcessor
    {
        // The processor has no fields, so separate instances share no state.
        return AliroPresentCredProcessor()
    }
}
