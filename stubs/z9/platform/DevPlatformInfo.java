// Stand-in for the host platform's class of the same name: what a device platform plug-in offers the host.
package z9.platform;

import java.util.Map;

import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;

public class DevPlatformInfo {
    public final DevPlatform devPlatform;
    private final Map<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories;

    DevPlatformInfo(DevPlatform devPlatform, Map<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories) {
        this.devPlatform = devPlatform;
        this.presentCredProcessorFactories = presentCredProcessorFactories;
    }

    /** The host's lookup: the factory registered for a technology, or null. */
    public PresentCredProcessorFactory getPresentCredProcessorFactory(CredTechnology credTechnology) {
        return presentCredProcessorFactories.get(credTechnology);
    }
}
