package z9.platform.aliro

/**
 * Wrapper for [ByteArray] suitable as a map key with content-based equality.
 *
 * ByteArray's default equality is by reference, so we wrap with this
 * class to compare by content.
 */
internal class BytesKey private constructor(private val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is BytesKey && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        // Copies the input, so later changes to the caller's array cannot change the hash of a key
        // already in a map.
        fun of(bytes: ByteArray): BytesKey = BytesKey(bytes.copyOf())
    }
}
