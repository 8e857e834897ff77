// Does the host platform's part once: loads the plug-in as the host does, sets up what the host's
// database would hold, issues an Aliro document, reads it back and presents it at a door.

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.sql.Time
import java.util.EnumSet
import org.hibernate.cfg.Configuration
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.Account
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.credholder.CredHolder
import z9.om.dev.AliroReaderGroupConfig
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Door
import z9.om.dev.types.DoorConfig
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.platform.DevPlatformInfoHolder
import z9.platform.aliro.AliroIssuerKey
import z9.platform.aliro.Domain2Aliro

/**
 * Opens a session factory from the default Hibernate configuration resource, then one session on
 * it; `use` closes both when its block ends, even on an exception.
 */
fun main() {
    Configuration().configure().buildSessionFactory().use { sessionFactory ->
        sessionFactory.openSession().use { session ->
            session.beginTransaction()

            // Loads the holder by class name through its no-argument constructor and uses it only
            // through DevPlatformInfoHolder, so nothing here names the plug-in's own class at
            // compile time.
            val holder = Class.forName("z9.platform.aliro.AliroDevPlatformInfoHolder")
                .getDeclaredConstructor().newInstance() as DevPlatformInfoHolder
            // Takes the processor from the factory registered for BLE_ALIRO. The same processor
            // receives the document at the end.
            val processor = holder.instance.getPresentCredProcessorFactory(CredTechnology.BLE_ALIRO)
                .create(Z9DaemonGlobals())

            val rootAccount = Account().also { session.save(it) }
            // The child account has the root as parent. findOrBootstrapIssuerKey is handed the
            // child but keeps the key under the root, as AliroJobsTest checks.
            val childAccount = Account().apply { parent = rootAccount }.also { session.save(it) }
            val door = Door().apply {
                unid = 1
                account = childAccount
                doorConfig = DoorConfig().apply {
                    // Flavor 2 issuance groups rules by this reader-group identifier, so the
                    // issued document carries one item named "lobby".
                    aliroReaderGroupConfig = AliroReaderGroupConfig().apply { aliroIdentifier = "lobby" }
                }
            }
            // Generates a P-256 EC key pair. `encoded` on its public key is the X.509
            // SubjectPublicKeyInfo form that the document binds as the device key.
            val phoneKeyPair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val deviceKeySpki = phoneKeyPair.public.encoded
            // The key is saved under the identifier that the cred's encryptionKeyRef names below,
            // so the two strings must stay equal.
            session.save(EncryptionKey("EC_PUBLIC_secp256r1", 256, "phone-4242", deviceKeySpki))
            // Covers Monday through Friday, 08:00 to 18:00. It becomes the schedule restriction on
            // the door privilege element.
            val officeHours = SchedElement().apply {
                unid = 1
                schedDays = EnumSet.range(SchedDay.MON, SchedDay.FRI)
                start = Time.valueOf("08:00:00")
                stop = Time.valueOf("18:00:00")
            }
            val cred = Cred().apply {
                cardPin = CardPin().apply { credNum = BigInteger.valueOf(4242) }
                credTemplate = CredTemplate().apply {
                    cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.BLE_ALIRO }
                }.also { session.save(it) }
                account = childAccount
                encryptionKeyRef = EncryptionKeyRef().apply { keyIdentifier = "phone-4242" }
                credHolder = CredHolder().apply { unid = 1 }
            }
            // Binds the cred to a door privilege with one element that names the door and the
            // office-hours schedule. Flavor 2 turns this into one access rule with one schedule.
            cred.privBindings += CredPrivBinding().apply {
                this.cred = cred
                priv = DoorAccessPriv().apply {
                    elements += DoorAccessPrivElement().apply {
                        this.door = door
                        schedRestriction = SchedRestriction().apply { sched = Sched().apply { elements += officeHours } }
                    }
                }
            }
            session.save(cred)

            val issuerKey = AliroIssuerKey.findOrBootstrapIssuerKey(session, childAccount)
            // Derives the window from the cred's effective and expires dates. The tests show it
            // clamped between the signing time and ten years after it.
            val window = Domain2Aliro.computeValidityWindow(cred)
            // `credNum.toByteArray()` gives big-endian bytes that become the AccessData_ID. For
            // 4242 (0x1092) these are the two bytes 0x10 0x92.
            val doc = Domain2Aliro.buildFlavor2(cred, cred.cardPin.credNum.toByteArray(), deviceKeySpki, issuerKey,
                window.signedAt, window.validFrom, window.validUntil)
            println("Issued an Aliro document of ${doc.docBytes.size} bytes")

            // peekAccessDataId reads the id without any key. parseAndVerify checks the issuer
            // signature and throws IllegalArgumentException if it does not verify.
            val accessDataId = Domain2Aliro.peekAccessDataId(doc.docBytes)
            println("AccessData_ID: ${accessDataId.joinToString("") { "%02x".format(it) }}")
            val parsed = Domain2Aliro.parseAndVerify(doc.docBytes, AliroIssuerKey.loadPublicKey(issuerKey))
            for (item in parsed.items) {
                // An item without rules or schedules has null CBOR here, and it prints as 0.
                println("Verified item '${item.elementIdentifier}': ${item.accessRulesCbor?.size() ?: 0} rule(s), " +
                    "${item.schedulesCbor?.size() ?: 0} schedule(s)")
            }

            // The result reports success and failureReason rather than throwing. Both are printed
            // whether or not the door grants.
            val result = processor.onPresentCred(null, DbFacade(), session, door,
                PresentCredDevActionParams(CredTechnology.BLE_ALIRO, doc.docBytes), Z9DaemonGlobals(), null, "example: ")
            println("Presented at the door: success=${result.success}: ${result.failureReason}")
            session.transaction.commit()
        }
    }
}
