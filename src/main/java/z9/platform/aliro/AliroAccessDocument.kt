/*
 * Bundles an access document's type with the raw encoded bytes of its parts.
 */
package z9.platform.aliro

data class AliroAccessDocument(
    val docType: String,
    val docBytes: ByteArray,
    val coseSign1Bytes: ByteArray,
    val issuerSignedItemsTagged: List<ByteArray>,
    val msoBytes: ByteArray
)
