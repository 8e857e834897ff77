package z9.platform.aliro

import z9.om.sched.SchedRestriction

/**
 * Rule material for an Aliro rule: the administrator flag and an optional schedule restriction.
 */
data class AliroRuleMaterial(
    val administrator: Boolean,
    val schedRestriction: SchedRestriction?
)
