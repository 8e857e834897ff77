// Stand-in for the host platform's class of the same name.
package z9.platform;

import java.util.EnumMap;
import java.util.Map;

import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;

public class DevPlatformInfoBuilder {
    private final DevPlatform devPlatform;
    private final Map<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories = new EnumMap<>(CredTechnology.class);

    public DevPlatformInfoBuilder(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevPlatformInfoBuilder presentCredProcessorFactory(CredTechnology credTechnology, PresentCredProcessorFactory factory) {
        presentCredProcessorFactories.put(credTechnology, factory);
        return this;
    }

    public DevPlatformInfo build() {
        return new DevPlatformInfo(devPlatform, new EnumMap<>(presentCredProcessorFactories));
    }
}
