package z9.platform.aliro

/**
 * A schedule element that could not be translated to an Aliro Schedule.
 *
 * - [privElementUnid] identifies the source element, or is `null` when no single element applies.
 * - [reason] is a short reason for logs.
 */
data class SkippedPrivElement(
    val privElementUnid: Int?,
    val reason: String,
)
