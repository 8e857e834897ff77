/*
 * Holds one parsed issuer-signed item; its access rules and schedules stay as raw CBOR and may be
 * null.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject

data class AliroParsedIssuerSignedItem(
    val digestId: Int,
    val elementIdentifier: String,
    val accessDataVersion: Int,
    val accessDataId: ByteArray,
    val accessRulesCbor: CBORObject?,
    val schedulesCbor: CBORObject?
)
