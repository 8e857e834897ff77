package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import z9.om.cred.priv.DoorAccessModifiers

private val logger: Logger = LogManager.getLogger (AliroDocRules::class.java)

/**
 * Helpers for evaluating the access rules carried in a parsed
 * IssuerSignedItem of an Aliro access document.
 *
 * **Rule selection:** the item whose `elementIdentifier` matches the
 * `readerAliroIdentifier`, or the first item when no identifier is
 * supplied.
 *
 * **Schedule check:** AllowScheduleIds and DenyScheduleIds are bitmaps
 * mapping bit N (0..7) to the Nth entry in the parallel `Schedules`
 * array. If any deny-scheduled entry is in range, the rule does not
 * apply. An empty AllowScheduleIds always matches; otherwise the rule
 * applies if any allow-scheduled entry is in range.
 *
 * **AccessPrivileges bitmap:** only Administrator (bits 0-2) and
 * ExtDoorTime (bit 4) are recognized; other bits are ignored.
 */
object AliroDocRules {

    /**
     * Select the [AliroParsedIssuerSignedItem] that should drive grant
     * decisions for this read. When [readerAliroIdentifier] is set,
     * match it against each item's `elementIdentifier`; first match
     * wins, and no match gives `null`. When unset, take the first item
     * and log if there's more than one.
     */
    fun selectItem (
        items: List<AliroParsedIssuerSignedItem>,
        readerAliroIdentifier: String?
    ): AliroParsedIssuerSignedItem? {
        if (readerAliroIdentifier != null) {
            // When an identifier is given there is no fallback: if no elementIdentifier equals it,
            // the result is null even though items exist.
            return items.firstOrNull { it.elementIdentifier == readerAliroIdentifier }
        }
        if (items.size > 1) {
            logger.warn ("AliroDocRules: " + items.size + " IssuerSignedItems but no readerAliroIdentifier supplied; using the first")
        }
        // With an empty list the result is null, which the caller turns into a deny.
        return items.firstOrNull()
    }

    /**
     * Returns whether this single rule (with its parallel `schedulesCbor` array)
     * fires for [dateTime]. Combining candidate rules is up to the caller.
     */
    fun ruleApplies (
        rule: CBORObject,
        schedulesCbor: CBORObject?,
        dateTime: DateTime
    ): Boolean {
        // Rule keys 1 and 2 hold the allow and deny bitmaps; a missing key counts as 0, meaning no
        // schedules of that kind.
        val allowScheduleIds = (rule[CBORObject.FromObject (1)]?.AsInt32 () ?: 0)
        val denyScheduleIds = (rule[CBORObject.FromObject (2)]?.AsInt32 () ?: 0)
        // Deny check first: any matched deny-schedule drops the rule
        if (denyScheduleIds != 0 && schedulesCbor != null) {
            for (scheduleIdx in bitmaskToIndices (denyScheduleIds)) {
                // Indices past the end of Schedules are skipped silently; with allow bitmap 0b101
                // and one schedule, only index 0 is tested.
                if (scheduleIdx < schedulesCbor.size ()) {
                    val schedule = schedulesCbor[scheduleIdx]
                    if (AliroScheduleInRange.isInRange (schedule, dateTime)) return false
                }
            }
        }
        // This early return happens before the Schedules null check, so a rule with no allow bits
        // matches even when the document has no Schedules.
        if (allowScheduleIds == 0) return true  // empty allow-list = always-match
        if (schedulesCbor == null) {
            logger.warn ("AliroDocRules: rule has AllowScheduleIds=" + allowScheduleIds + " but no Schedules array")
            return false
        }
        for (scheduleIdx in bitmaskToIndices (allowScheduleIds)) {
            if (scheduleIdx < schedulesCbor.size ()) {
                val schedule = schedulesCbor[scheduleIdx]
                if (AliroScheduleInRange.isInRange (schedule, dateTime)) return true
            }
        }
        return false
    }

    /**
     * Translate an Aliro `AccessPrivileges` bitmap into the
     * [DoorAccessModifiers] flags used internally.
     *
     * Mapping:
     *  - bits 0-2 (Admin) -> [DoorAccessModifiers.administrator]
     *  - bit 4 (ExtDoorTime) -> [DoorAccessModifiers.extDoorTime]
     *  - all other bits -> not mapped
     */
    fun capabilitiesToDoorAccessModifiers (capabilities: Int): DoorAccessModifiers {
        val out = DoorAccessModifiers ()
        // Any of bits 0 to 2 sets administrator; for example capabilities 0x12 gives administrator
        // from bit 1 and extDoorTime from bit 4.
        if (capabilities and 0x07 != 0) out.administrator = true
        if (capabilities and 0x10 != 0) out.extDoorTime = true
        return out
    }

    private fun bitmaskToIndices (mask: Int): List<Int> {
        val out = mutableListOf<Int> ()
        // Only bits 0 through 7 are read, so schedule bits at 8 and above in the bitmap are
        // ignored; for example mask 0x105 yields [0, 2].
        for (i in 0..7) {
            if ((mask shr i) and 1 == 1) out += i
        }
        return out
    }
}
