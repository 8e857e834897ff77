/*
 * Holds the decoded fields of one access document, including its signed items and device key.
 */
package z9.platform.aliro

data class AliroParsedAccessDocument(
    val docType: String,
    val items: List<AliroParsedIssuerSignedItem>,
    val deviceKeySpki: ByteArray,
    val validityWindow: AliroValidityWindow,
    val timeVerificationRequired: Boolean,
    val kid: ByteArray
)
