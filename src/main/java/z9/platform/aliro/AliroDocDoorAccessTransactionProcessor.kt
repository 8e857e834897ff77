/*
 * Decides door access for a credential read by applying the rules in an Aliro access document that
 * was checked earlier, then records the outcome on the transaction sequence. Each instance is
 * built for one bit pattern, one credential and one parsed document. On a read whose bits match,
 * door-side checks and the document's rules both add to one list of deny reasons. That list alone
 * decides GRANT or DENY. The modifiers combined from the matching rules, the reasons and the state
 * are then written to every transaction and applied back to the sequence.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.DataLayoutRef
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.DoorAccessTransactionSequence
import z9.drivers.access.RemoteDoorAccessTransactionProcessor
import z9.drivers.access.SerializableDoorAccessTransaction
import z9.drivers.access.SerializableDoorAccessTransactionSequence
import z9.drivers.access.SerializableDoorPersistentState
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DecodedReadFields_Tuple
import z9.om.ThreatLvl
import z9.om.cred.Cred
import z9.om.cred.CredPresentation
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioTechnology
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.dev.DevUse
import z9.om.dev.state.ConfigState
import z9.om.dev.types.CredReader
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.util.Logging
import z9.util.NullSafe

private val logger: Logger = LogManager.getLogger (AliroDocDoorAccessTransactionProcessor::class.java)

/**
 * Door-side processor that evaluates the access rules carried in a
 * verified Aliro access document and writes the outcome into the
 * [DoorAccessTransactionSequence].
 *
 * Only the cred-read path is handled; the other
 * [RemoteDoorAccessTransactionProcessor] methods return `false`
 * (not handled). A cred read is handled only when its bits match the
 * bits this instance was created for.
 *
 * Evaluation flow:
 *  1. Run the door-mode / controlled-area / privacy / storage-locker
 *     checks.
 *  2. Select the document item via [AliroDocRules], collect the
 *     [DoorAccessModifiers] of every matching rule and combine them
 *     least-restrictively. No matching item or rule is a deny reason.
 *  3. If any deny reason was recorded: state=DENY, otherwise
 *     state=GRANT.
 *  4. Apply the cred ref, reasons, state and combined
 *     [DoorAccessModifiers] to every transaction.
 */
class AliroDocDoorAccessTransactionProcessor(
    bits: BitBuffer,
    cred: Cred,
    parsedDoc: AliroParsedAccessDocument,
    readerAliroIdentifier: String?
) : RemoteDoorAccessTransactionProcessor {

    // Holds one entry, keyed by the bytes the instance was built with. A read is handled only when
    // `BytesKey.of` of its bytes finds this key.
    private val docsByBits: Map<BytesKey, AliroDocContext> = mapOf(
        BytesKey.of(bits.getBytes()) to AliroDocContext(cred, parsedDoc, readerAliroIdentifier)
    )

    // Returns false to decline a read. Returns true once it has written a result, whether that
    // result is GRANT or DENY.
    override fun processCredRead(
        timeout: Int,
        s: DoorAccessTransactionSequence,
        bb: BitBuffer?,
        fieldsTuple: DecodedReadFields_Tuple,
        dataLayout: DataLayout,
        credPresentation: CredPresentation,
        door: Door,
        doorMode: DoorMode,
        doorPersistentState: SerializableDoorPersistentState?,
        privacy: Boolean?,
        threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState,
        dateTime: DateTime
    ): Boolean {
        // With no bits there is nothing to match against the stored key, so the read is declined
        // instead of denied.
        if (bb == null) {
            logger.warn("AliroDocDoorAccessTransactionProcessor: null BitBuffer; falling through")
            return false
        }
        val ctx = docsByBits[BytesKey.of(bb.getBytes())]
        if (ctx == null) {
            logger.warn("AliroDocDoorAccessTransactionProcessor: bits do not match this instance's verified doc; falling through")
            return false
        }

        // Shared by the door-side checks and the rule walk. Any entry, from either one, turns the
        // result into DENY.
        val accessDeniedReasons = mutableListOf<AccessDeniedReason> ()
        applyDoorSideChecks (
            accessDeniedReasons, doorMode, privacy, controlledAreaAccessControlConfigState,
            door, doorPersistentState, fieldsTuple
        )

        // Returns null only after adding NO_MATCHING_PRIV_BINDING, so null modifiers always come
        // with a DENY.
        val docModifiers = walkDocRules (ctx, dateTime, accessDeniedReasons)

        val s2 = s.toSerializableDoorAccessTransactionSequence(false)
        // Fills the device, area, location and time fields before the per-transaction outcome
        // fields are set below.
        updateFromParams (s2, dataLayout, door, doorMode, privacy, threatLvl, controlledAreaAccessControlConfigState, dateTime)

        // Reasons take priority over rules. If the controlled area is DISABLED and a rule matched,
        // the reasons are [CONTROLLED_AREA_DISABLED] and the state is DENY, yet the matched
        // modifiers are still written.
        val state = if (accessDeniedReasons.isEmpty()) DoorAccessTransaction.State.GRANT else DoorAccessTransaction.State.DENY
        val evtCredRef = EvtCredRef (ctx.cred)
        // Every transaction receives the same list object and the same cred reference.
        for (t in s2.list) {
            t.evtCredRef = evtCredRef
            t.accessDeniedReasons = accessDeniedReasons
            t.state = state
            // Null modifiers leave each transaction's existing modifiers unchanged.
            if (docModifiers != null) t.doorAccessModifiers = docModifiers
        }
        s.applySerializableDoorAccessTransactionSequence (s2, false)

        logger.info (
            "AliroDocDoorAccessTransactionProcessor: state=" + state +
                " reasons=" + accessDeniedReasons +
                " modifiers=" + Logging.doorAccessModifiersToString (docModifiers)
        )
        return true
    }

    // -------- door-side checks --------
    //
    // Controlled-area state, door-mode allow-card / static-lock / blocked,
    // privacy and storage-locker occupancy.

    private fun applyDoorSideChecks (
        accessDeniedReasons: MutableList<AccessDeniedReason>,
        doorMode: DoorMode,
        privacy: Boolean?,
        controlledAreaAccessControlConfigState: ConfigState,
        door: Door,
        doorPersistentState: SerializableDoorPersistentState?,
        fieldsTuple: DecodedReadFields_Tuple
    ) {
        // Checked apart from the `when` below, so a disabled area can sit alongside one door-mode
        // or privacy reason.
        if (controlledAreaAccessControlConfigState == ConfigState.DISABLED) {
            accessDeniedReasons += AccessDeniedReason.CONTROLLED_AREA_DISABLED
        }
        when {
            // `when` takes only its first true branch, so at most one of these four reasons is
            // added. A statically locked door in privacy mode gets only a static-lock reason. The
            // emergency flag picks which of the two static-lock reasons it is.
            DoorMode.doorStaticallyLocked (doorMode) -> {
                accessDeniedReasons += if (NullSafe.equals (doorMode.emergency, true))
                    AccessDeniedReason.DOOR_MODE_EMERGENCY_STATIC_LOCKED
                else
                    AccessDeniedReason.DOOR_MODE_STATIC_LOCKED
            }
            // Cards are refused unless the door is statically unlocked or the mode allows cards.
            !DoorMode.doorStaticallyUnlocked (doorMode) && !doorMode.allowCard -> {
                accessDeniedReasons += AccessDeniedReason.DOOR_MODE_DOESNT_ALLOW_CARD
            }
            // Checked only when the door is neither statically locked nor refusing cards.
            NullSafe.equals (doorMode.blocked, true) -> {
                accessDeniedReasons += AccessDeniedReason.DOOR_MODE_BLOCKED
            }
            NullSafe.equals (privacy, true) -> {
                accessDeniedReasons += AccessDeniedReason.DOOR_PRIVACY
            }
        }
        // Occupancy can only be judged when persistent state was supplied. Without it, no locker
        // reason is added.
        if (door.devUse == DevUse.DOOR_STORAGE_LOCKER && doorPersistentState != null) {
            val byCredNum = doorPersistentState.storageLockerOccupiedByCredNum
            val byFacilityCode = doorPersistentState.storageLockerOccupiedByFacilityCode
            // Denies when the locker records a cred number or facility code that differs from the
            // read. It also denies when no cred number is recorded but the occupant has a unid.
            // For example, a locker held by cred number 1234 denies a read of 5678.
            if ((byCredNum != null && !NullSafe.equals (byCredNum, fieldsTuple.credNum))
                || (byFacilityCode != null && !NullSafe.equals (byFacilityCode, fieldsTuple.facilityCode))
                || (byCredNum == null && doorPersistentState.storageLockerOccupiedBy != null
                    && doorPersistentState.storageLockerOccupiedBy.unid != null)
            ) {
                accessDeniedReasons += AccessDeniedReason.STORAGE_LOCKER_OCCUPIED
            }
        }
    }

    // Ends in one of three ways with no usable rules: no item, an empty rule array, or no rule in
    // force. Each adds NO_MATCHING_PRIV_BINDING and returns null.
    private fun walkDocRules (
        ctx: AliroDocContext,
        dateTime: DateTime,
        accessDeniedReasons: MutableList<AccessDeniedReason>
    ): DoorAccessModifiers? {
        // Picks the first item whose elementIdentifier equals the reader identifier. With no
        // identifier it picks the first item. An empty list gives null.
        val item = AliroDocRules.selectItem (ctx.parsedDoc.items, ctx.readerAliroIdentifier)
        if (item == null) {
            accessDeniedReasons += AccessDeniedReason.NO_MATCHING_PRIV_BINDING
            return null
        }
        val rulesCbor = item.accessRulesCbor
        // A missing or empty rules array is treated like a missing item.
        if (rulesCbor == null || rulesCbor.size() == 0) {
            accessDeniedReasons += AccessDeniedReason.NO_MATCHING_PRIV_BINDING
            return null
        }
        // May be null. `ruleApplies` then still passes a rule whose allow bitmap is 0 and fails
        // any that needs an allow schedule.
        val schedulesCbor = item.schedulesCbor
        // Accumulate the modifiers of every matching rule and combine them
        // least-restrictively.
        val matchedModifiers = mutableListOf<DoorAccessModifiers> ()
        // Each rule is a CBOR map. Keys 1 and 2 hold the allow and deny schedule bitmaps, which
        // `ruleApplies` reads.
        for (i in 0 until rulesCbor.size()) {
            val rule = rulesCbor[i]
            if (AliroDocRules.ruleApplies (rule, schedulesCbor, dateTime)) {
                // Key 0 is the privileges bitmap. For example, 0x11 sets administrator (0x11 and
                // 0x07 = 1) and extDoorTime (0x11 and 0x10 ≠ 0). A missing key becomes 0, which
                // still counts as a match and yields modifiers with neither flag.
                val capabilities = rule[CBORObject.FromObject(0)]?.AsInt32() ?: 0
                matchedModifiers += AliroDocRules.capabilitiesToDoorAccessModifiers (capabilities)
            }
        }
        // Rules exist, but none is in force at `dateTime`, so access is denied.
        if (matchedModifiers.isEmpty()) {
            accessDeniedReasons += AccessDeniedReason.NO_MATCHING_PRIV_BINDING
            return null
        }
        // Merges the modifiers of all matched rules into one result.
        return DoorAccessModifiers.combine_LeastRestrictive (*matchedModifiers.toTypedArray())
    }

    // Fields that are already set are kept. Door mode, privacy, threat level and area config state
    // are always overwritten with this call's values.
    private fun updateFromParams (
        s: SerializableDoorAccessTransactionSequence,
        dataLayout: DataLayout?,
        door: Door,
        doorMode: DoorMode,
        privacy: Boolean?,
        threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState,
        dateTime: DateTime
    ) {
        for (t in s.list) {
            if (t.evtDevRef == null) t.evtDevRef = EvtDevRef (door)
            // Each transaction with a missing area or controller ref triggers its own DbFacade
            // lookup.
            if (t.evtControlledAreaRef == null) t.evtControlledAreaRef = DbFacade.buildEvtDevRef (DbFacade.getControlledArea (door))
            if (t.evtControllerRef == null) t.evtControllerRef = DbFacade.buildEvtDevRef (DbFacade.getControllerAncestor_NonSub (door))
            if (t.evtLocRef == null) t.evtLocRef = DbFacade.buildEvtLocRef (door)
            // Skipped when `dataLayout` is null, leaving `dataLayoutRef` unset.
            if (t.dataLayoutRef == null && dataLayout != null) t.dataLayoutRef = DataLayoutRef (dataLayout)
            if (t.dateTime == null) t.dateTime = dateTime
            t.doorMode = doorMode
            t.privacy = privacy
            t.threatLvl = threatLvl
            t.controlledAreaAccessControlConfigState = controlledAreaAccessControlConfigState
        }
    }

    // -------- the rest of the processors decline; only the cred-read path is doc-specific --------

    override fun processBioVerified (
        timeout: Int, s: DoorAccessTransactionSequence, idNum: String?, credUnid: Int?, verified: Boolean,
        door: Door, doorMode: DoorMode,
        doorPersistentState: SerializableDoorPersistentState?, privacy: Boolean?, threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState, dateTime: DateTime
    ): Boolean = false

    // Like every non-cred-read override here, it returns false so the input stays unhandled by
    // this processor.
    override fun processBioRead (
        timeout: Int, s: DoorAccessTransactionSequence, bioTechnology: BioTechnology, bioFormat: BioFormat,
        bytes: ByteArray, door: Door, doorMode: DoorMode,
        doorPersistentState: SerializableDoorPersistentState?, privacy: Boolean?, threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState, dateTime: DateTime
    ): Boolean = false

    override fun processUserIdRead (
        timeout: Int, s: DoorAccessTransactionSequence, idNum: String, door: Door, doorMode: DoorMode,
        doorPersistentState: SerializableDoorPersistentState?, privacy: Boolean?, threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState, dateTime: DateTime
    ): Boolean = false

    override fun processKey (
        timeout: Int, s: DoorAccessTransactionSequence, key: Char, door: Door, doorMode: DoorMode,
        doorPersistentState: SerializableDoorPersistentState?, privacy: Boolean?, threatLvl: ThreatLvl?,
        controlledAreaAccessControlConfigState: ConfigState, dateTime: DateTime
    ): Boolean = false

    override fun processCardReadUnknownFormat (
        timeout: Int, s: DoorAccessTransactionSequence, bb: BitBuffer, credReader: CredReader, door: Door,
        doorMode: DoorMode, doorPersistentState: SerializableDoorPersistentState?, privacy: Boolean?,
        threatLvl: ThreatLvl?, controlledAreaAccessControlConfigState: ConfigState, dateTime: DateTime
    ): Boolean = false
}
