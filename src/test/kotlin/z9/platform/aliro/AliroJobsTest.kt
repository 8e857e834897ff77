/*
 * Drives the Aliro module's main jobs the way the host does. These are: loading the platform
 * holder by reflection, bootstrapping and using the issuer key, building Flavor 1 and Flavor 2
 * documents and verifying them, computing validity windows, and presenting a document to the cred
 * processor and to the door transaction processor. Tests that touch the database run inside
 * inSession, which rolls every change back. The others share the lazily built issuer key, public
 * key and device key from the fixtures, so only the first test to touch them pays for key
 * generation.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Date
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.drivers.access.DoorAccessTransaction
import z9.om.Account
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.CredReader
import z9.platform.DevPlatformInfoHolder

/** One test a job, through the module's code as the host joins it. */
class AliroJobsTest {
    /**
     * 0x1092 is 4242, so these bytes equal `credNum.toByteArray()` for the default cred() that
     * issue() and the processor tests use.
     */
    private val accessDataId = byteArrayOf(0x10, 0x92.toByte())

    /**
     * The check runs for both Aliro technologies, and a failure message names the technology whose
     * factory gave some other processor type.
     */
    @Test
    fun `the holder made by reflection registers the ALIRO platform for BLE and NFC`() {
        val holder = Class.forName("z9.platform.aliro.AliroDevPlatformInfoHolder")
            .getDeclaredConstructor().newInstance() as DevPlatformInfoHolder
        assertEquals(DevPlatform.ALIRO, holder.instance.devPlatform)
        for (technology in listOf(CredTechnology.BLE_ALIRO, CredTechnology.NFC_ALIRO)) {
            val processor = holder.instance.getPresentCredProcessorFactory(technology).create(Z9DaemonGlobals())
            assertTrue(processor is AliroPresentCredProcessor, "$technology")
        }
    }

    /**
     * The child account has no key of its own. The key lands on the root, a second call returns
     * the same object instead of bootstrapping again, and findIssuerKey on the root finds it.
     */
    @Test
    fun `the issuer key is bootstrapped once under the root account and its signatures verify`() = inSession { session ->
        val root = Account().also(session::save)
        val child = Account().apply { parent = root }.also(session::save)
        val key = AliroIssuerKey.findOrBootstrapIssuerKey(session, child)
        assertSame(root, key.account)
        assertSame(key, AliroIssuerKey.findOrBootstrapIssuerKey(session, child))
        assertSame(key, AliroIssuerKey.findIssuerKey(session, root))

        val signature = AliroIssuerKey.signWithIssuerKey(key, accessDataId)
        // A P1363-format ECDSA signature over P-256 is r and s at 32 bytes each, hence 64. The
        // verifier below uses the same format.
        assertEquals(64, signature.size)
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(AliroIssuerKey.loadPublicKey(key))
        verifier.update(accessDataId)
        assertTrue(verifier.verify(signature))
    }

    @Test
    fun `a flavor 1 document round-trips through parseAndVerify`() {
        val doc = Domain2Aliro.buildFlavor1(accessDataId, deviceKeySpki, issuerKey)
        val parsed = Domain2Aliro.parseAndVerify(doc.docBytes, issuerPublicKey)
        assertEquals(Domain2Aliro.DOC_TYPE, parsed.docType)
        // `single()` fails unless Flavor 1 yields exactly one item, which carries the default
        // element identifier.
        val item = parsed.items.single()
        assertEquals(Domain2Aliro.DEFAULT_ELEMENT_IDENTIFIER, item.elementIdentifier)
        assertArrayEquals(accessDataId, item.accessDataId)
        assertArrayEquals(deviceKeySpki, parsed.deviceKeySpki)
    }

    @Test
    fun `a flavor 2 document has one item a reader group, in order, with the rules and schedules of its bindings`() {
        val cred = cred()
        // "side" is bound first, with the administrator modifier and an inverted office-hours
        // restriction. "lobby" is bound second, with plain office hours.
        cred.bindDoorPriv(element(door("side"))) {
            doorAccessModifiers = DoorAccessModifiers().apply { administrator = true }
            schedRestriction = officeHours.apply { invert = true }
        }
        cred.bindDoorPriv(element(door("lobby"), officeHours))

        val items = issue(cred).items
        // The expected order is lobby before side, although side was bound first, so items do not
        // follow binding order.
        assertEquals(listOf("lobby", "side"), items.map { it.elementIdentifier })
        val (lobby, side) = items
        // Lobby's office hours become allow index 0. Side's inverted restriction becomes deny
        // index 0, and its first argument is true where side's binding carries the administrator
        // modifier.
        assertEquals(CBORObject.NewArray().Add(Domain2AliroAccessRule.encode(false, setOf(0))), lobby.accessRulesCbor)
        assertEquals(1, lobby.schedulesCbor!!.size())
        assertEquals(CBORObject.NewArray().Add(Domain2AliroAccessRule.encode(true, denyScheduleIndices = setOf(0))), side.accessRulesCbor)
        assertEquals(1, side.schedulesCbor!!.size())
    }

    @Test
    fun `the validity window takes the cred's dates within ten years and clamps the others`() {
        val signedAt = Instant.parse("2026-01-01T00:00:00Z")
        val tenYears = signedAt.plus(Duration.ofDays(3650))
        val cred = cred().apply {
            effective = Date.from(signedAt.plus(Duration.ofDays(1)))
            expires = Date.from(signedAt.plus(Duration.ofDays(30)))
        }
        // Effective one day and expires thirty days after signing both lie inside the ten-year
        // span, so the window keeps them unchanged.
        assertEquals(AliroValidityWindow(signedAt, cred.effective.toInstant(), cred.expires.toInstant()),
            Domain2Aliro.computeValidityWindow(cred, signedAt))

        cred.effective = Date.from(signedAt.minus(Duration.ofDays(1)))
        cred.expires = Date.from(tenYears.plusSeconds(1))
        // An effective date a day before signing is raised to the signing time. An expiry one
        // second past 3650 days is cut to exactly 3650 days.
        assertEquals(AliroValidityWindow(signedAt, signedAt, tenYears), Domain2Aliro.computeValidityWindow(cred, signedAt))
    }

    @Test
    fun `the AccessData_ID is read without a key, and another issuer's key fails verification`() {
        val docBytes = Domain2Aliro.buildFlavor1(accessDataId, deviceKeySpki, issuerKey).docBytes
        assertArrayEquals(accessDataId, Domain2Aliro.peekAccessDataId(docBytes))
        // newIssuerKey bootstraps under a fresh account, so it yields a different key pair, whose
        // public key must fail verification.
        val otherIssuer = AliroIssuerKey.loadPublicKey(newIssuerKey())
        assertThrows<IllegalArgumentException> { Domain2Aliro.parseAndVerify(docBytes, otherIssuer) }
    }

    @Test
    fun `a presentation at an unlicensed door is refused, and bad requests throw`() = inSession { session ->
        val docBytes = Domain2Aliro.buildFlavor1(accessDataId, deviceKeySpki, issuerKey).docBytes
        // Defaults make a well-formed BLE_ALIRO request. Each bad request below overrides one
        // argument.
        fun present(dev: Dev, technology: CredTechnology? = CredTechnology.BLE_ALIRO, contents: ByteArray? = docBytes) =
            AliroPresentCredProcessor().onPresentCred(null, DbFacade(), session, dev,
                PresentCredDevActionParams(technology, contents), Z9DaemonGlobals(), null, "")

        val lobby = door("lobby")
        // The door is unlicensed, so both the door and a reader whose logical parent is that door
        // must give a failed result, not an exception.
        for (dev in listOf(lobby, CredReader().apply { logicalParent = lobby })) {
            val result = present(dev)
            assertFalse(result.success)
            assertTrue(result.failureReason.startsWith("Aliro is not licensed"), result.failureReason)
        }
        val badRequests = listOf(
            { present(lobby, technology = null) },
            { present(lobby, technology = CredTechnology.BLE_PKOC) },
            { present(lobby, contents = ByteArray(0)) },
            { present(Controller()) },
            { present(CredReader().apply { logicalParent = Controller() }) },
        )
        // A missing or non-Aliro technology, empty contents, a controller, or a reader under a
        // controller are rejected by throwing DevActionBadRequestException rather than by a failed
        // result.
        for (request in badRequests) assertThrows<DevActionBadRequestException> { request() }
    }

    @Test
    fun `a matching read inside the rule's schedule is granted with its modifiers, and other bits fall through`() {
        val cred = cred()
        cred.bindDoorPriv(element(door("lobby"), officeHours)) { doorAccessModifiers = DoorAccessModifiers().apply { administrator = true } }
        // The processor is built for reader group "lobby" from the cred's bits, the cred and its
        // verified Flavor 2 document.
        val processor = AliroDocDoorAccessTransactionProcessor(bitsOf(cred), cred, issue(cred), "lobby")

        val s = sequence(2)
        // The read falls on a weekday morning inside office hours. Every transaction in the
        // two-element sequence must be granted, point at the cred's unid and carry the binding's
        // administrator modifier.
        assertTrue(read(processor, bitsOf(cred), s))
        for (t in s.list) {
            assertEquals(DoorAccessTransaction.State.GRANT, t.state)
            assertEquals(cred.unid, t.evtCredRef.unid)
            assertEquals(true, t.doorAccessModifiers.administrator)
        }

        val untouched = sequence(1)
        // Cred 99's bits do not match, so the read returns false and leaves the transaction's
        // state null.
        assertFalse(read(processor, bitsOf(cred(99)), untouched))
        assertNull(untouched.list.single().state)
    }
}
