/*
 * Shared fixtures for the Aliro tests. They provide a lazily built session factory and sessions
 * whose work is always rolled back, plus one issuer key, its public key and a device key shared by
 * every test in the JVM. Builders for creds, doors, privilege elements, schedules and calendar
 * cycles keep tests short, and issue() and read() drive a cred through Flavor 2 issuance and a
 * door read the way the host does. officeHours is a getter, so a test that changes its restriction
 * cannot affect another test.
 */
package z9.platform.aliro

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.sql.Date
import java.sql.Time
import org.hibernate.Session
import org.hibernate.cfg.Configuration
import org.joda.time.DateTime
import z9.drivers.access.DoorAccessDriverBase
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.DoorAccessTransactionSequence
import z9.drivers.access.SerializableDoorPersistentState
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DecodedReadFields_Tuple
import z9.om.Account
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredPresentation
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.dev.AliroReaderGroupConfig
import z9.om.dev.state.ConfigState
import z9.om.dev.types.Door
import z9.om.dev.types.DoorConfig
import z9.om.dev.types.DoorMode
import z9.om.sched.CalendarCycle
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedFreq
import z9.om.sched.SchedRestriction

/**
 * Built on first use from the default Hibernate configuration resource and shared by every
 * inSession call.
 */
private val sessionFactory by lazy { Configuration().configure().buildSessionFactory() }

/** Runs [block] in a session from the host's database settings, rolling its work back afterwards. */
fun <T> inSession(block: (Session) -> T): T = sessionFactory.openSession().use { session ->
    session.beginTransaction()
    // Rolls back in finally, so even a failing block leaves no rows behind. The block's value is
    // still returned.
    try { block(session) } finally { session.transaction.rollback() }
}

/**
 * Each call saves a new account and so bootstraps a new issuer key, which gives tests a second,
 * unrelated issuer.
 */
fun newIssuerKey() = inSession { AliroIssuerKey.findOrBootstrapIssuerKey(it, Account().also(it::save)) }

val issuerKey by lazy { newIssuerKey() }
val issuerPublicKey by lazy { AliroIssuerKey.loadPublicKey(issuerKey) }
/**
 * P-256 in X.509 SubjectPublicKeyInfo encoding, generated once and bound into every document the
 * tests issue.
 */
val deviceKeySpki: ByteArray by lazy {
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public.encoded
}

/**
 * unid follows credNum, so cred(99) differs from the default in both. The default 4242 gives the
 * AccessData_ID bytes 0x10 0x92.
 */
fun cred(credNum: Long = 4242) = Cred().apply { unid = credNum.toInt(); cardPin = CardPin().apply { this.credNum = BigInteger.valueOf(credNum) } }

fun door(aliroIdentifier: String) = Door().apply {
    // Sets only the reader-group identifier. Unid, account and mode are left at their defaults.
    doorConfig = DoorConfig().apply { aliroReaderGroupConfig = AliroReaderGroupConfig().apply { this.aliroIdentifier = aliroIdentifier } }
}

fun element(door: Door, schedRestriction: SchedRestriction? = null) = DoorAccessPrivElement().apply {
    this.door = door
    this.schedRestriction = schedRestriction
}

/** Binds a new door privilege with [elements] to the cred. */
fun Cred.bindDoorPriv(vararg elements: DoorAccessPrivElement, configure: CredPrivBinding.() -> Unit = {}) =
    CredPrivBinding().apply {
        cred = this@bindDoorPriv
        priv = DoorAccessPriv().apply { this.elements.addAll(elements) }
        // configure runs after the priv and its elements exist, so a block can reach the priv,
        // cast it to DoorAccessPriv and set its modifiers, as the partition test does.
        configure()
        privBindings.add(this)
    }

fun schedElement(vararg days: SchedDay, start: String = "08:00:00", stop: String = "18:00:00", configure: SchedElement.() -> Unit = {}) =
    SchedElement().apply {
        schedDays.addAll(days)
        this.start = Time.valueOf(start)
        this.stop = Time.valueOf(stop)
        // configure runs after days and times are set, so a block can clear start or stop to test
        // the skip reasons.
        configure()
    }

fun cycle(freq: SchedFreq, ordinal: Int? = null, month: Int? = null, interval: Int? = null) = CalendarCycle().apply {
    this.freq = freq
    this.ordinal = ordinal
    this.month = month
    this.interval = interval
}

fun restriction(vararg elements: SchedElement) = SchedRestriction().apply { sched = Sched().apply { this.elements.addAll(elements) } }

val officeHours get() = restriction(schedElement(SchedDay.MON, SchedDay.TUES, SchedDay.WED, SchedDay.THUR, SchedDay.FRI))

/**
 * The cast throws if the element was skipped. Note that encode takes the from date before the
 * through date, the reverse of this helper's parameters.
 */
fun translated(elem: SchedElement, validThroughDate: Date? = null, validFromDate: Date? = null) =
    (Domain2AliroSchedule.encode(elem, validFromDate, validThroughDate) as AliroScheduleResult.Translated).cbor

/** Wednesday 2025-03-05 09:00 and Saturday 2025-03-08 09:00, local time. */
val wednesdayMorning = DateTime(2025, 3, 5, 9, 0)
/**
 * Wednesday falls inside officeHours, while Saturday falls outside every weekday pattern.
 */
val saturdayMorning = DateTime(2025, 3, 8, 9, 0)

/** Issues the cred a Flavor 2 document and reads it back verified. */
fun issue(cred: Cred) = Domain2Aliro.parseAndVerify(
    Domain2Aliro.buildFlavor2(cred, cred.cardPin.credNum.toByteArray(), deviceKeySpki, issuerKey).docBytes, issuerPublicKey)

/**
 * Each transaction starts with a null state, which a processor that does not handle the read
 * leaves unchanged.
 */
fun sequence(size: Int) = DoorAccessTransactionSequence().apply { repeat(size) { list.add(DoorAccessTransaction()) } }

/**
 * Sets allowCard before configure. A bare DoorMode leaves it unset, which the door-side test
 * expects to deny.
 */
fun openDoorMode(configure: DoorMode.() -> Unit = {}) = DoorMode().apply { allowCard = true; configure() }

/** A read of [bits] at [door], handed to [processor] as the host's door driver would. */
fun read(
    processor: AliroDocDoorAccessTransactionProcessor, bits: BitBuffer, s: DoorAccessTransactionSequence,
    dateTime: DateTime = wednesdayMorning, door: Door = Door(), doorMode: DoorMode = openDoorMode(), privacy: Boolean? = null,
    areaState: ConfigState = ConfigState.ENABLED, persistentState: SerializableDoorPersistentState? = null,
    fields: DecodedReadFields_Tuple = DecodedReadFields_Tuple(),
) = processor.processCredRead(0, s, bits, fields, DataLayout(), CredPresentation(), door, doorMode, persistentState,
    privacy, null, areaState, dateTime)

/**
 * Uses the host driver's own conversion, so the bits match what the processor was built with only
 * for the same cred.
 */
fun bitsOf(cred: Cred) = DoorAccessDriverBase.credToBitBuffer(cred)
