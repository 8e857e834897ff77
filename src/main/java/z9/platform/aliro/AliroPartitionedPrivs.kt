package z9.platform.aliro

/**
 * Rule material grouped by Aliro identifier, together with the privilege
 * elements that were skipped.
 */
data class AliroPartitionedPrivs(
    val byAliroIdentifier: Map<String, List<AliroRuleMaterial>>,
    val skipped: List<SkippedPrivElement>,
)
