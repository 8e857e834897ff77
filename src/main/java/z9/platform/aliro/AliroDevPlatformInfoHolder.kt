/*
 * Describes the ALIRO device platform, routing both BLE and NFC ALIRO credential technologies to
 * present-credential processor factories.
 */
package z9.platform.aliro

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.CredTechnology
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AliroDevPlatformInfoHolder : DevPlatformInfoHolder {
    /**
     * Returns the same companion-held object on every access, so all callers share one
     * description.
     */
    override val instance: DevPlatformInfo get() = INSTANCE

    companion object {
        /**
         * Built once, at companion initialization; BLE and NFC each get a separate factory
         * instance.
         */
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.ALIRO)
            .presentCredProcessorFactory(CredTechnology.BLE_ALIRO, AliroPresentCredProcessorFactory())
            .presentCredProcessorFactory(CredTechnology.NFC_ALIRO, AliroPresentCredProcessorFactory())
            .build()
    }
}
