package z9.platform.aliro

import com.upokecenter.cbor.CBORObject

/**
 * Translation of a Domain2 Access Rule → Aliro 1.0.
 *
 * Encodes the access capabilities (key 0) and the allow/deny schedule
 * lists (key 1 / key 2), turning the given indices into bitmasks.
 */
object Domain2AliroAccessRule {

    // Access rule structure.
    private const val ACCESS_RULE_KEY_CAPABILITIES = 0
    private const val ACCESS_RULE_KEY_ALLOW_SCHEDULE_IDS = 1
    private const val ACCESS_RULE_KEY_DENY_SCHEDULE_IDS = 2

    // Capabilities bitmask.
    private const val CAP_SECURE = 0
    private const val CAP_UNSECURE = 1
    private const val CAP_TOGGLE_SECURE_OR_UNSECURE = 2
    private const val CAP_MOMENTARY_UNSECURE = 3
    private const val CAP_EXTENDED_MOMENTARY_UNSECURE = 4
    private const val CAP_PAYMENT_PERMISSION = 5

    // Typical combinations.
    private const val CAPABILITIES_DEFAULT = (1 shl CAP_MOMENTARY_UNSECURE) // 8
    /**
     * Every capability bit 0–5 set.
     */
    private const val CAPABILITIES_ADMIN = (1 shl CAP_SECURE) or
        (1 shl CAP_UNSECURE) or
        (1 shl CAP_TOGGLE_SECURE_OR_UNSECURE) or
        (1 shl CAP_MOMENTARY_UNSECURE) or
        (1 shl CAP_EXTENDED_MOMENTARY_UNSECURE) or
        (1 shl CAP_PAYMENT_PERMISSION) // 63

    // AccessData_Schedules holds at most 8 entries; each mask bit is one
    // entry, so this is the highest valid index.
    private const val MAX_SCHEDULE_INDEX = 7

    /**
     * Validate the index ranges and build the rule. Every index must be
     * in 0..7.
     *
     * @throws IllegalArgumentException if any index is out of range.
     */
    @JvmStatic
    @JvmOverloads
    fun encode(
        administrator: Boolean,
        allowScheduleIndices: Set<Int> = emptySet(),
        denyScheduleIndices: Set<Int> = emptySet(),
    ): CBORObject {
        // Both sets are checked before anything is built, so a bad index throws and nothing is
        // returned.
        allowScheduleIndices.forEach { i ->
            require(i in 0..MAX_SCHEDULE_INDEX) {
                "allow schedule index $i out of range: Aliro AccessData_Schedules " +
                    "holds at most ${MAX_SCHEDULE_INDEX + 1} entries (0..$MAX_SCHEDULE_INDEX)"
            }
        }
        denyScheduleIndices.forEach { i ->
            require(i in 0..MAX_SCHEDULE_INDEX) {
                "deny schedule index $i out of range: Aliro AccessData_Schedules " +
                    "holds at most ${MAX_SCHEDULE_INDEX + 1} entries (0..$MAX_SCHEDULE_INDEX)"
            }
        }

        val capabilities = if (administrator) CAPABILITIES_ADMIN else CAPABILITIES_DEFAULT

        return CBORObject.NewMap().apply {
            set(CBORObject.FromObject(ACCESS_RULE_KEY_CAPABILITIES), CBORObject.FromObject(capabilities))
            // An empty set leaves its key out of the map instead of writing a zero mask.
            if (allowScheduleIndices.isNotEmpty()) {
                set(CBORObject.FromObject(ACCESS_RULE_KEY_ALLOW_SCHEDULE_IDS), CBORObject.FromObject(toBitmask(allowScheduleIndices)))
            }
            if (denyScheduleIndices.isNotEmpty()) {
                set(CBORObject.FromObject(ACCESS_RULE_KEY_DENY_SCHEDULE_IDS), CBORObject.FromObject(toBitmask(denyScheduleIndices)))
            }
        }
    }

    /**
     * Index i sets bit i; e.g. {0, 2} gives 5. With indices capped at 7 the mask fits in one byte.
     */
    private fun toBitmask(indices: Set<Int>): Int = indices.fold(0) { acc, i -> acc or (1 shl i) }
}
