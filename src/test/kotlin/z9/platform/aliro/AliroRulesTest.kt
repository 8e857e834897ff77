/*
 * Checks the rules underneath the Aliro jobs. Item selection by reader identifier, allow and deny
 * schedule evaluation and the mapping of capability bits to door access modifiers are tested
 * directly on AliroDocRules. Also covered: how Domain2AliroCredWalk partitions a cred's
 * privileges, Flavor 2's per-reader-group caps, each refusal of parseAndVerify, the door-side deny
 * reasons and the algorithm check on the stored issuer key. Door-side cases go through the
 * fixtures' read(), with one argument changed from an open, enabled door on a weekday morning.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import java.math.BigInteger
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.AccessDeniedReason.CONTROLLED_AREA_DISABLED
import z9.drivers.access.AccessDeniedReason.DOOR_MODE_BLOCKED
import z9.drivers.access.AccessDeniedReason.DOOR_MODE_DOESNT_ALLOW_CARD
import z9.drivers.access.AccessDeniedReason.DOOR_MODE_EMERGENCY_STATIC_LOCKED
import z9.drivers.access.AccessDeniedReason.DOOR_MODE_STATIC_LOCKED
import z9.drivers.access.AccessDeniedReason.DOOR_PRIVACY
import z9.drivers.access.AccessDeniedReason.NO_MATCHING_PRIV_BINDING
import z9.drivers.access.AccessDeniedReason.STORAGE_LOCKER_OCCUPIED
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.DoorAccessTransactionSequence
import z9.drivers.access.SerializableDoorPersistentState
import z9.drivers.access.dataformat.DecodedReadFields_Tuple
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivExclusion
import z9.om.cred.priv.PrivType
import z9.om.dev.DevUse
import z9.om.dev.state.ConfigState
import z9.om.dev.types.ControlledArea
import z9.om.dev.types.ControlledAreaConfig
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.sched.SchedDay

/** The rules and error paths that the jobs rest on. */
class AliroRulesTest {
    /**
     * Only the element identifier varies. The other fields are fixed, and rules and schedules are
     * null because selection ignores them.
     */
    private fun item(elementIdentifier: String) = AliroParsedIssuerSignedItem(0, elementIdentifier, 1, byteArrayOf(1), null, null)

    @Test
    fun `the item is chosen by reader identifier, or is the first one without an identifier`() {
        val items = listOf(item("lobby"), item("side"))
        // Selection matches on element identifier, gives null when no item matches and gives the
        // first item when the reader has no identifier.
        assertEquals("side", AliroDocRules.selectItem(items, "side")?.elementIdentifier)
        assertNull(AliroDocRules.selectItem(items, "garage"))
        assertEquals("lobby", AliroDocRules.selectItem(items, null)?.elementIdentifier)
    }

    @Test
    fun `a deny schedule in range wins over an allow, and allow bits need Schedules`() {
        val weekdays = translated(officeHours.sched.elements.single())
        // Allow bit for schedule 0 and deny bit for schedule 1. Both schedules are weekdays, so on
        // a Wednesday the deny is in range and the rule does not apply.
        val allowAndDeny = Domain2AliroAccessRule.encode(false, setOf(0), setOf(1))
        val bothInRange = CBORObject.NewArray().Add(weekdays).Add(weekdays)
        assertFalse(AliroDocRules.ruleApplies(allowAndDeny, bothInRange, wednesdayMorning))
        val denyOutOfRange = CBORObject.NewArray().Add(weekdays).Add(translated(schedElement(SchedDay.SAT)))
        // With the deny schedule moved to Saturday, only the allow is in range, so the rule
        // applies.
        assertTrue(AliroDocRules.ruleApplies(allowAndDeny, denyOutOfRange, wednesdayMorning))

        // A rule that needs schedule 0 cannot apply without a Schedules array, while a rule with
        // no schedule bits applies on its own.
        assertFalse(AliroDocRules.ruleApplies(Domain2AliroAccessRule.encode(false, setOf(0)), null, wednesdayMorning))
        assertTrue(AliroDocRules.ruleApplies(Domain2AliroAccessRule.encode(false), null, wednesdayMorning))
    }

    @Test
    fun `the administrator bits and the extended door time bit set their modifiers`() {
        // Capability 0x02 sets only administrator, 0x10 sets only extDoorTime, and 0x08 sets
        // neither. Fields not set stay null rather than false.
        val admin = AliroDocRules.capabilitiesToDoorAccessModifiers(0x02)
        assertEquals(true to null, admin.administrator to admin.extDoorTime)
        val extDoorTime = AliroDocRules.capabilitiesToDoorAccessModifiers(0x10)
        assertEquals(null to true, extDoorTime.administrator to extDoorTime.extDoorTime)
        val momentary = AliroDocRules.capabilitiesToDoorAccessModifiers(0x08)
        assertEquals(null to null, momentary.administrator to momentary.extDoorTime)
    }

    @Test
    fun `the partition drops excluded and non-door privs, records unresolved targets and prefers the element's schedule`() {
        val cred = cred()
        // The "vault" priv is given unid 7 and listed in privExclusions, so its door must not
        // appear in the partition.
        val excluded = cred.bindDoorPriv(element(door("vault"))).priv.apply { unid = 7 }
        cred.privExclusions.add(PrivExclusion().apply { priv = excluded })
        cred.privBindings.add(CredPrivBinding().apply { priv = Priv().apply { privType = PrivType.ELEVATOR } })
        // A binding with devAsDoorAccessPriv contributes its door directly, with no DoorAccessPriv
        // elements.
        cred.privBindings.add(CredPrivBinding().apply { devAsDoorAccessPriv = door("direct") })

        val elementSchedule = officeHours
        val bindingSchedule = restriction(schedElement(SchedDay.SAT))
        // These elements have no usable reader-group identifier: a door with no config, a
        // controlled area with an empty config, and a device group. Each must be recorded in
        // skipped by unid, in order.
        val unresolved = listOf(
            DoorAccessPrivElement().apply { unid = 11; door = Door() },
            DoorAccessPrivElement().apply { unid = 12; controlledArea = ControlledArea().apply { controlledAreaConfig = ControlledAreaConfig() } },
            DoorAccessPrivElement().apply { unid = 13; devGroup = Any() },
        )
        cred.bindDoorPriv(*unresolved.toTypedArray(), element(door("lobby"), elementSchedule), element(door("side"))) {
            schedRestriction = bindingSchedule
            (priv as DoorAccessPriv).doorAccessModifiers = DoorAccessModifiers().apply { administrator = true }
            // The priv's modifiers say administrator and the binding's say not. Lobby's entry
            // comes out non-administrator, so the binding's modifiers win over the priv's.
            doorAccessModifiers = DoorAccessModifiers().apply { administrator = false }
        }

        val partition = Domain2AliroCredWalk.partition(cred)
        assertEquals(setOf("direct", "lobby", "side"), partition.byAliroIdentifier.keys)
        val lobby = partition.byAliroIdentifier.getValue("lobby").single()
        // Lobby's element has its own schedule, which is kept over the binding's Saturday
        // schedule. Side has none and falls back to the binding's.
        assertSame(elementSchedule, lobby.schedRestriction)
        assertFalse(lobby.administrator)
        assertSame(bindingSchedule, partition.byAliroIdentifier.getValue("side").single().schedRestriction)
        assertEquals(listOf(11, 12, 13), partition.skipped.map { it.privElementUnid })
    }

    @Test
    fun `flavor 2 keeps eight rules a reader group, drops an inverted rule that loses a deny window, and a cred without reader groups gets the default item`() {
        val cred = cred()
        val lobby = door("lobby")
        // Nine elements for the same reader group give nine candidate rules, and only eight are
        // kept.
        cred.bindDoorPriv(*Array(9) { element(lobby) })
        assertEquals(8, issue(cred).items.single().accessRulesCbor!!.size())
        // A ninth deny window past the schedule cap would leave the door open in it, so the rule goes.
        val denied = cred().apply { bindDoorPriv(element(lobby, restriction(*Array(9) { schedElement(SchedDay.MON) }).apply { invert = true })) }
        assertNull(issue(denied).items.single().accessRulesCbor)

        // A cred with no bindings still gets one item, under the default identifier and with no
        // rules.
        val item = issue(cred()).items.single()
        assertEquals(Domain2Aliro.DEFAULT_ELEMENT_IDENTIFIER, item.elementIdentifier)
        assertNull(item.accessRulesCbor)
    }

    @Test
    fun `parseAndVerify refuses a tampered item, a document outside its window, a wrong docType and malformed CBOR`() {
        val signedAt = Instant.parse("2026-01-01T00:00:00Z")
        // Every build has a one-hour window starting at signedAt, so validity can be probed a
        // second either side of it.
        fun build() = Domain2Aliro.buildFlavor1(byteArrayOf(1), deviceKeySpki, issuerKey, signedAt, signedAt, signedAt.plusSeconds(3600))
        val doc = build()
        // Returns the refusal's message, so each case can check which check rejected the document.
        fun refusal(bytes: ByteArray, now: Instant = signedAt) =
            assertThrows<IllegalArgumentException> { Domain2Aliro.parseAndVerify(bytes, issuerPublicKey, now) }.message!!

        val tampered = CBORObject.DecodeFromBytes(doc.docBytes)
        // Puts the item of a second build of the same inputs in place of the first item, and the
        // check expects the digest comparison to refuse it.
        tampered["issuerSigned"]["nameSpaces"][Domain2Aliro.NAMESPACE][0] = CBORObject.DecodeFromBytes(build().issuerSignedItemsTagged[0])
        assertTrue(refusal(tampered.EncodeToBytes()).contains("valueDigests mismatch"))
        assertTrue(refusal(doc.docBytes, signedAt.minusSeconds(1)).contains("before validFrom"))
        // One second before the window and 3601 seconds after signing fall outside it, on the
        // validFrom and validUntil sides.
        assertTrue(refusal(doc.docBytes, signedAt.plusSeconds(3601)).contains("after validUntil"))
        val otherType = CBORObject.DecodeFromBytes(doc.docBytes).apply { set("docType", CBORObject.FromObject("other")) }
        assertTrue(refusal(otherType.EncodeToBytes()).contains("docType must be"))
        // The first 20 bytes of a valid document cut the CBOR short, which is reported as
        // malformed.
        assertTrue(refusal(doc.docBytes.copyOf(20)).contains("malformed CBOR"))
    }

    @Test
    fun `the door-side checks deny with their reasons`() {
        val cred = cred()
        cred.bindDoorPriv(element(door("lobby"), officeHours))
        val processor = AliroDocDoorAccessTransactionProcessor(bitsOf(cred), cred, issue(cred), "lobby")
        // Runs one read that must be handled. It also asserts that the transaction is GRANT
        // exactly when it collected no deny reasons, and returns those reasons.
        fun reasons(read: (DoorAccessTransactionSequence) -> Boolean): List<AccessDeniedReason> {
            val s = sequence(1)
            assertTrue(read(s))
            val t = s.list.single()
            assertEquals(if (t.accessDeniedReasons.isEmpty()) DoorAccessTransaction.State.GRANT else DoorAccessTransaction.State.DENY, t.state)
            return t.accessDeniedReasons
        }
        val bits = bitsOf(cred)
        val locker = Door().apply { devUse = DevUse.DOOR_STORAGE_LOCKER }
        // The locker records credNum 1 as occupant while the read carries 4242, so a different
        // cred is refused the occupied locker.
        val occupied = SerializableDoorPersistentState().apply { storageLockerOccupiedByCredNum = BigInteger.ONE }
        val cases = listOf(
            listOf(DOOR_MODE_STATIC_LOCKED) to reasons { read(processor, bits, it, doorMode = openDoorMode { staticState = DoorMode.StaticState.LOCKED }) },
            listOf(DOOR_MODE_EMERGENCY_STATIC_LOCKED) to reasons {
                read(processor, bits, it, doorMode = openDoorMode { staticState = DoorMode.StaticState.LOCKED; emergency = true })
            },
            listOf(DOOR_MODE_DOESNT_ALLOW_CARD) to reasons { read(processor, bits, it, doorMode = DoorMode()) },
            emptyList<AccessDeniedReason>() to reasons {
                read(processor, bits, it, doorMode = DoorMode().apply { staticState = DoorMode.StaticState.UNLOCKED })
            },
            listOf(DOOR_MODE_BLOCKED) to reasons { read(processor, bits, it, doorMode = openDoorMode { blocked = true }) },
            listOf(DOOR_PRIVACY) to reasons { read(processor, bits, it, privacy = true) },
            listOf(CONTROLLED_AREA_DISABLED) to reasons { read(processor, bits, it, areaState = ConfigState.DISABLED) },
            listOf(STORAGE_LOCKER_OCCUPIED) to reasons {
                read(processor, bits, it, door = locker, persistentState = occupied,
                    fields = DecodedReadFields_Tuple().apply { credNum = cred.cardPin.credNum })
            },
            listOf(NO_MATCHING_PRIV_BINDING) to reasons { read(processor, bits, it, dateTime = saturdayMorning) },
            listOf(NO_MATCHING_PRIV_BINDING) to reasons {
                read(AliroDocDoorAccessTransactionProcessor(bits, cred, issue(cred), "garage"), bits, it)
            },
        )
        // The case index goes into the message, since the reason lists alone do not say which case
        // failed.
        cases.forEachIndexed { i, (expected, actual) -> assertEquals(expected, actual, "case $i") }
    }

    @Test
    fun `an issuer key stored under another algorithm is refused`() {
        // The issuer's bytes are stored under the issuer's identifier but labelled as a P-256
        // public key, so loading them as the private key must be refused.
        val misfiled = EncryptionKey("EC_PUBLIC_secp256r1", 256, AliroIssuerKey.KEY_IDENTIFIER, issuerKey.bytes)
        assertThrows<IllegalArgumentException> { AliroIssuerKey.loadPrivateKey(misfiled) }
    }
}
