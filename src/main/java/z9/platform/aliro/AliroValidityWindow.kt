package z9.platform.aliro

import java.time.Instant

/**
 * Validity envelope for an Aliro 1.0 access document.
 *
 *  * [signedAt] — when the issuer signed the document.
 *  * [validFrom] — start of validity.
 *  * [validUntil] — end of validity.
 */
data class AliroValidityWindow(
    val signedAt: Instant,
    val validFrom: Instant,
    val validUntil: Instant
)
