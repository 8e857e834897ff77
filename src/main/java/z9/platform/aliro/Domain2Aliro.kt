package z9.platform.aliro

import com.upokecenter.cbor.CBOREncodeOptions
import com.upokecenter.cbor.CBORException
import com.upokecenter.cbor.CBORObject
import com.upokecenter.cbor.CBORType

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date

import z9.db.DbFacade
import z9.drivers.access.AccessTransaction
import z9.drivers.pkoc.PkocCredential
import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.sched.SchedRestriction

/**
 * Logger for this file, named after it rather than after a class.
 */
private val logger: Logger = LogManager.getLogger("z9.platform.aliro.Domain2Aliro")

/**
 * Z9 Domain-2 → Aliro Object Model translator. Builds the Aliro `aliro-a`
 * access document (a COSE_Sign1-signed MobileSecurityObject plus its
 * IssuerSignedItems) from a Z9 Domain 2 [z9.om.cred.Cred], and parses and
 * verifies such documents.
 *
 * Flavor 1 emits a single element with default rules; Flavor 2 emits one
 * element per AliroIdentifier with reader-scoped rules and schedules.
 */
object Domain2Aliro {

    /** docType of the outer Document and of the MSO. */
    const val DOC_TYPE: String = "aliro-a"

    /** Namespace key used under `nameSpaces` and `valueDigests`. */
    const val NAMESPACE: String = "aliro-a"

    /** Element identifier used when no reader-specific identifier applies. */
    const val DEFAULT_ELEMENT_IDENTIFIER: String = "z9.default"

    /** Aliro AccessData version field. */
    private const val ACCESS_DATA_VERSION: Int = 1

    /** Aliro digestAlgorithm label per spec section 7.3. */
    private const val DIGEST_ALGORITHM_LABEL: String = "SHA-256"

    /** COSE algorithm ID for ES256. */
    private const val COSE_ALG_ES256: Int = -7

    /** COSE kty for EC2 keys. */
    private const val COSE_KTY_EC2: Int = 2

    /** COSE crv for P-256. */
    private const val COSE_CRV_P256: Int = 1

    /** COSE header label for kid. */
    private const val COSE_HEADER_KID: Int = 4

    /** COSE header label for alg. */
    private const val COSE_HEADER_ALG: Int = 1

    /** CBOR tag for "encoded CBOR data item" — used for MSO + IssuerSignedItems. */
    private const val CBOR_TAG_ENCODED_CBOR: Int = 24

    /** RFC 3339 datetime tag — used for validityInfo timestamps. */
    private const val CBOR_TAG_TDATE: Int = 0

    /** MobileSecurityObject version. */
    private const val MSO_VERSION: String = "1.0"

    /**
     * Default validity window (10 years) when the caller does not supply
     * explicit bounds.
     */
    private const val VALID_FOR_SECONDS_DEFAULT: Long = 10L * 365L * 24L * 60L * 60L

    /** P-256 coordinate length in bytes. */
    private const val P256_COORD_LEN: Int = 32

    /** Random 16-byte salt per IssuerSignedItem. */
    private const val ISSUER_SIGNED_ITEM_RANDOM_LEN: Int = 16

    /** CBOR encode options: definite-length strings, map keys kept in insertion order. */
    private val CBOR_OPTS: CBOREncodeOptions = CBOREncodeOptions(
        "useindeflengthstrings=false;keepkeyorder=true")

    /** Salt source for [default16ByteRandom]. */
    private val secureRandom: SecureRandom = SecureRandom()

    /** Per-AliroIdentifier-group caps on rules and schedules. */
    private const val MAX_ACCESS_RULES_PER_GROUP: Int = 8
    private const val MAX_SCHEDULES_PER_GROUP: Int = 8

    /**
     * Build an Aliro access document with a single `IssuerSignedItem`
     * carrying `AccessData_ID = accessDataId` and no AccessRules.
     *
     * @param accessDataId 1..16 byte AccessData_ID per Aliro spec section 7.3 CDDL.
     * @param deviceKeySpki phone-side device public key in X.509 SubjectPublicKeyInfo DER.
     * @param issuerKey Z9's private issuer key.
     * @param signedAt MSO `validityInfo.signed`. Defaults to [Instant.now].
     * @param validFrom MSO `validityInfo.validFrom`. Defaults to [signedAt].
     * @param validUntil MSO `validityInfo.validUntil`. Defaults to [signedAt] + 10 years.
     * @param elementIdentifier DocType field identifier. At most 128 chars.
     * @param timeVerificationRequired MSO `timeVerificationNeeded` (Aliro key 7).
     * @param randomBytesProvider per-call 16-byte salt source. Defaults to
     *   `SecureRandom`.
     */
    @JvmStatic
    @JvmOverloads
    fun buildFlavor1(
        accessDataId: ByteArray,
        deviceKeySpki: ByteArray,
        issuerKey: EncryptionKey,
        signedAt: Instant = Instant.now(),
        validFrom: Instant = signedAt,
        validUntil: Instant = signedAt.plusSeconds(VALID_FOR_SECONDS_DEFAULT),
        elementIdentifier: String = DEFAULT_ELEMENT_IDENTIFIER,
        timeVerificationRequired: Boolean = false,
        randomBytesProvider: () -> ByteArray = ::default16ByteRandom
    ): AliroAccessDocument {
        require(accessDataId.size in 1..16) {
            "AccessData_ID must be 1..16 bytes per Aliro spec section 7.3 CDDL, got ${accessDataId.size}"
        }
        require(elementIdentifier.length <= 128) {
            "elementIdentifier must be <= 128 chars per Aliro spec section 7.3, got ${elementIdentifier.length}"
        }
        // Equal bounds are allowed; a zero-length window still passes parseAndVerify when now
        // equals that instant.
        require(!validUntil.isBefore(validFrom)) { "validUntil must be >= validFrom" }

        // The salt must be exactly 16 bytes; a provider returning any other length fails here
        // before anything is signed.
        val random = randomBytesProvider()
        require(random.size == ISSUER_SIGNED_ITEM_RANDOM_LEN) {
            "IssuerSignedItem.random must be $ISSUER_SIGNED_ITEM_RANDOM_LEN bytes, got ${random.size}"
        }

        val accessData: CBORObject = buildAccessDataMap(
            version = ACCESS_DATA_VERSION,
            id = accessDataId,
            accessRules = null,
            schedules = null)

        val issuerSignedItemTagged: ByteArray = encodeIssuerSignedItemTagged(
            digestId = 0,
            random = random,
            elementIdentifier = elementIdentifier,
            elementValue = accessData)

        return assembleAccessDocument(
            issuerSignedItemsTagged = listOf(issuerSignedItemTagged),
            deviceKeySpki = deviceKeySpki,
            issuerKey = issuerKey,
            signedAt = signedAt,
            validFrom = validFrom,
            validUntil = validUntil,
            timeVerificationRequired = timeVerificationRequired)
    }

    /**
     * Translate a Z9 Domain 2 [cred] into an Aliro access document carrying
     * reader-scoped AccessRules.
     *
     * Translation strategy (Flavor 2):
     *  - One IssuerSignedItem **per distinct `aliroIdentifier`** returned by
     *    [Domain2AliroCredWalk.partition], in sorted order. Each item's
     *    `elementIdentifier` is that `AliroIdentifier`; each item's
     *    `AccessData`:
     *      * `ID` = [accessDataId]
     *      * `Rules` = one AccessRule per rule material in that group, each
     *        with its `administrator` and allow/deny set by the material's
     *        [SchedRestriction] (regular → `allow`, inverted → `deny`).
     *      * `Schedules` = flat list of Schedule entries; rules reference
     *        them by 0-based index into this top-level array.
     *  - Schedule elements that [Domain2AliroSchedule] skips are dropped with
     *    a WARN; skipped priv-elements from the partition are logged too.
     *  - Per-group caps: at most [MAX_ACCESS_RULES_PER_GROUP] rules and
     *    [MAX_SCHEDULES_PER_GROUP] schedules per `AliroIdentifier` group;
     *    excess is dropped with a WARN.
     *
     * If the partition yields no reader groups, the method emits a single
     * item under [DEFAULT_ELEMENT_IDENTIFIER] with empty Rules/Schedules —
     * the same shape as Flavor 1.
     */
    @JvmStatic
    @JvmOverloads
    fun buildFlavor2(
        cred: Cred,
        accessDataId: ByteArray,
        deviceKeySpki: ByteArray,
        issuerKey: EncryptionKey,
        signedAt: Instant = Instant.now(),
        validFrom: Instant = signedAt,
        validUntil: Instant = signedAt.plusSeconds(VALID_FOR_SECONDS_DEFAULT),
        timeVerificationRequired: Boolean = false,
        randomBytesProvider: () -> ByteArray = ::default16ByteRandom
    ): AliroAccessDocument {
        require(accessDataId.size in 1..16) {
            "AccessData_ID must be 1..16 bytes per Aliro spec section 7.3 CDDL, got ${accessDataId.size}"
        }
        require(!validUntil.isBefore(validFrom)) { "validUntil must be >= validFrom" }

        val partition = Domain2AliroCredWalk.partition(cred)
        for (s in partition.skipped) {
            logger.warn("buildFlavor2: skipping priv-element ${s.privElementUnid}: ${s.reason}")
        }

        val items = mutableListOf<ByteArray>()
        var nextDigestId = 0

        // With no reader groups the output has one item with digestID 0 under
        // DEFAULT_ELEMENT_IDENTIFIER, the same layout buildFlavor1 produces with its default
        // identifier.
        if (partition.byAliroIdentifier.isEmpty()) {
            // Flavor 1 fallback — no labeled rules. Funnel through the same
            // byte layout as buildFlavor1 so a cred with no reader groups
            // produces a valid, empty-rules doc rather than failing.
            val accessData = buildAccessDataMap(
                version = ACCESS_DATA_VERSION,
                id = accessDataId,
                accessRules = null,
                schedules = null)
            items.add(encodeIssuerSignedItemTagged(
                digestId = nextDigestId++,
                random = requireRandom(randomBytesProvider),
                elementIdentifier = DEFAULT_ELEMENT_IDENTIFIER,
                elementValue = accessData))
        } else {
            // Sorted order fixes which digestID each reader group gets, so the same cred yields
            // the same item order across runs apart from the random salts.
            for ((aliroId, materials) in partition.byAliroIdentifier.toSortedMap()) {
                val accessData = buildFlavor2AccessData(
                    accessDataId = accessDataId,
                    aliroIdentifier = aliroId,
                    ruleMaterials = materials)
                items.add(encodeIssuerSignedItemTagged(
                    digestId = nextDigestId++,
                    random = requireRandom(randomBytesProvider),
                    elementIdentifier = aliroId,
                    elementValue = accessData))
            }
        }

        return assembleAccessDocument(
            issuerSignedItemsTagged = items,
            deviceKeySpki = deviceKeySpki,
            issuerKey = issuerKey,
            signedAt = signedAt,
            validFrom = validFrom,
            validUntil = validUntil,
            timeVerificationRequired = timeVerificationRequired)
    }

    /** Build the AccessData CBOR map for one labeled group. */
    private fun buildFlavor2AccessData(
        accessDataId: ByteArray,
        aliroIdentifier: String,
        ruleMaterials: List<AliroRuleMaterial>
    ): CBORObject {
        val schedulesOut = mutableListOf<CBORObject>()
        val rulesOut = mutableListOf<CBORObject>()
        var schedulesCapHit = false
        var rulesCapHit = false
        for (mat in ruleMaterials) {
            // The check runs before each material, so at most 8 rules are kept; the reported
            // dropped count also includes rules skipped for having no usable schedules.
            if (rulesOut.size >= MAX_ACCESS_RULES_PER_GROUP) {
                rulesCapHit = true
                break
            }
            val slots = allocateRuleScheduleSlots(
                schedRestriction = mat.schedRestriction,
                schedulesOut = schedulesOut,
                aliroIdentifier = aliroIdentifier)
                ?: continue
            if (slots.schedulesCapHit) schedulesCapHit = true
            rulesOut.add(Domain2AliroAccessRule.encode(
                administrator = mat.administrator,
                allowScheduleIndices = slots.allow,
                denyScheduleIndices = slots.deny))
        }
        if (rulesCapHit) {
            val total = ruleMaterials.size
            // Example: 11 materials, 8 kept gives dropped = 3, even if some of those three would
            // have been dropped for schedule reasons anyway.
            val dropped = total - rulesOut.size
            logger.warn(
                "buildFlavor2: reader group $aliroIdentifier exceeded " +
                "${MAX_ACCESS_RULES_PER_GROUP}-rule cap; dropping $dropped rule(s)")
        }
        if (schedulesCapHit) {
            logger.warn(
                "buildFlavor2: reader group $aliroIdentifier exceeded " +
                "${MAX_SCHEDULES_PER_GROUP}-schedule cap; dropping further schedules and any rules dependent on them")
        }
        return buildAccessDataMap(
            version = ACCESS_DATA_VERSION,
            id = accessDataId,
            accessRules = rulesOut.takeIf { it.isNotEmpty() },
            schedules = schedulesOut.takeIf { it.isNotEmpty() })
    }

    private data class RuleScheduleSlots(
        val allow: Set<Int>,
        val deny: Set<Int>,
        val schedulesCapHit: Boolean
    )

    /**
     * Translate the [SchedElement]s of [schedRestriction] into Aliro
     * `Schedule`s appended to [schedulesOut], and return the allow/deny
     * indices that [Domain2AliroAccessRule.encode] should stamp into the new
     * rule. Returns `null` when the rule should be dropped.
     */
    private fun allocateRuleScheduleSlots(
        schedRestriction: SchedRestriction?,
        schedulesOut: MutableList<CBORObject>,
        aliroIdentifier: String
    ): RuleScheduleSlots? {
        if (schedRestriction == null || schedRestriction.sched == null) {
            return RuleScheduleSlots(emptySet(), emptySet(), false)
        }
        val allow = mutableSetOf<Int>()
        val deny = mutableSetOf<Int>()
        // Inverted restrictions put their schedule indices in deny, regular ones in allow; a
        // single rule never carries both.
        val keepInMask = if (schedRestriction.invert) deny else allow
        var capHit = false
        val firstIndex = schedulesOut.size
        val elements = DbFacade.getSortedElements(schedRestriction.sched)
        for (elem in elements) {
            // Once the group holds 8 schedules, remaining elements are counted but not encoded, so
            // a rule whose elements all fall past the cap ends up with empty sets and is dropped
            // below.
            if (schedulesOut.size >= MAX_SCHEDULES_PER_GROUP) {
                capHit = true
                continue
            }
            when (val r = Domain2AliroSchedule.encode(
                elem = elem,
                validFromDate = schedRestriction.sched.validFromDate,
                validThroughDate = schedRestriction.sched.validThroughDate)) {
                is AliroScheduleResult.Translated -> {
                    schedulesOut.add(r.cbor)
                    // Index is the position in the group's shared Schedules array, so rules in the
                    // same group can reference schedules added by earlier rules.
                    keepInMask.add(schedulesOut.size - 1)
                }
                is AliroScheduleResult.Skipped -> logger.warn(
                    "buildFlavor2: reader group $aliroIdentifier dropping " +
                    "SchedElement: ${r.reason}")
            }
        }
        // If the source priv had elements but none of them produced a
        // schedule slot, the rule would carry empty allow and deny sets.
        // An inverted rule that lost any element would grant access in that
        // deny window. Drop either rule entirely, with the schedules it added.
        if (elements.isNotEmpty() && allow.isEmpty() && deny.isEmpty() ||
            schedRestriction.invert && deny.size < elements.size) {
            schedulesOut.subList(firstIndex, schedulesOut.size).clear()
            logger.warn("buildFlavor2: reader group $aliroIdentifier dropping a rule that lost its schedules")
            return null
        }
        return RuleScheduleSlots(allow, deny, capHit)
    }

    /**
     * Encode the MSO, COSE_Sign1, and outer document map — shared core of
     * [buildFlavor1] / [buildFlavor2]. Maps each item's list index (0..N-1)
     * to the SHA-256 digest of its tagged bytes for the MSO's `valueDigests`.
     */
    private fun assembleAccessDocument(
        issuerSignedItemsTagged: List<ByteArray>,
        deviceKeySpki: ByteArray,
        issuerKey: EncryptionKey,
        signedAt: Instant,
        validFrom: Instant,
        validUntil: Instant,
        timeVerificationRequired: Boolean
    ): AliroAccessDocument {
        val digestsByDigestId = LinkedHashMap<Int, ByteArray>()
        // DigestIDs are the list positions 0..N-1, which must equal the digestId each item
        // carries; both builders assign nextDigestId++ in the same order items are added, so
        // reordering the list after encoding would break verification.
        issuerSignedItemsTagged.forEachIndexed { idx, taggedBytes ->
            digestsByDigestId[idx] = sha256(taggedBytes)
        }

        val msoTaggedBytes: ByteArray = encodeMobileSecurityObjectTagged(
            digestsByDigestId = digestsByDigestId,
            deviceKeySpki = deviceKeySpki,
            signedAt = signedAt,
            validFrom = validFrom,
            validUntil = validUntil,
            timeVerificationRequired = timeVerificationRequired)

        val coseSign1Bytes: ByteArray = signCoseSign1(
            payloadTaggedBytes = msoTaggedBytes,
            issuerKey = issuerKey)

        val docBytes: ByteArray = encodeDocument(
            coseSign1Bytes = coseSign1Bytes,
            issuerSignedItemsTagged = issuerSignedItemsTagged)

        return AliroAccessDocument(
            docType = DOC_TYPE,
            docBytes = docBytes,
            coseSign1Bytes = coseSign1Bytes,
            issuerSignedItemsTagged = issuerSignedItemsTagged,
            msoBytes = unwrapTag24(msoTaggedBytes))
    }

    private fun requireRandom(provider: () -> ByteArray): ByteArray {
        val r = provider()
        require(r.size == ISSUER_SIGNED_ITEM_RANDOM_LEN) {
            "IssuerSignedItem.random must be $ISSUER_SIGNED_ITEM_RANDOM_LEN bytes, got ${r.size}"
        }
        return r
    }

    /**
     * Derive an MSO `validityInfo` triple for a Z9 Domain 2 [cred] from
     * [AccessTransaction.getEffective] and [AccessTransaction.getExpires]:
     *
     *  - `validFrom` = the effective date if it lies after [signedAt],
     *    otherwise [signedAt]
     *  - `validUntil` = the expiry date if it lies before [signedAt] + 10
     *    years, otherwise [signedAt] + 10 years
     *
     * Returns an [AliroValidityWindow] for [buildFlavor1] / [buildFlavor2].
     */
    @JvmStatic
    @JvmOverloads
    fun computeValidityWindow(
        cred: Cred,
        signedAt: Instant = Instant.now()
    ): AliroValidityWindow {
        val effective: Date? = AccessTransaction.getEffective(cred)
        val effectiveAt: Instant? = effective?.toInstant()
        val expires: Date? = AccessTransaction.getExpires(cred)
        val expiresAt: Instant? = expires?.toInstant()

        // An effective date in the past is clamped up to signedAt, so validFrom is never earlier
        // than the signing time.
        val validFrom = if (effectiveAt != null && effectiveAt.isAfter(signedAt)) effectiveAt else signedAt
        // Example: signedAt 0 gives endOfTime 315,360,000 seconds later (3650 days, leap days not
        // counted).
        val endOfTime = signedAt.plusSeconds(VALID_FOR_SECONDS_DEFAULT)
        // An expiry already before signedAt is kept as is, which makes validUntil earlier than
        // validFrom; builders then reject it in their require check.
        val validUntil = if (expiresAt != null && expiresAt.isBefore(endOfTime)) expiresAt else endOfTime
        return AliroValidityWindow(signedAt, validFrom, validUntil)
    }

    /**
     * Lightweight peek at the AccessData_ID embedded in [docBytes] without
     * verifying the COSE_Sign1 signature. Returns the ID from the first
     * IssuerSignedItem of the first non-empty namespace under
     * `issuerSigned.nameSpaces`.
     *
     * @throws IllegalArgumentException if the bytes are not well-formed CBOR
     *   or do not match the expected doc shape (missing
     *   `issuerSigned.nameSpaces`, no IssuerSignedItem, missing tag-24
     *   wrapper around the IssuerSignedItem, or missing the AccessData
     *   `ID` field).
     */
    @JvmStatic
    fun peekAccessDataId(docBytes: ByteArray): ByteArray {
        val parsedDoc = try {
            CBORObject.DecodeFromBytes(docBytes)
        } catch (e: CBORException) {
            throw IllegalArgumentException("Aliro doc: malformed CBOR: $e", e)
        }
        val issuerSigned = parsedDoc["issuerSigned"]
            ?: throw IllegalArgumentException("Aliro doc: missing issuerSigned.nameSpaces")
        val nameSpaces = issuerSigned["nameSpaces"]
            ?: throw IllegalArgumentException("Aliro doc: missing issuerSigned.nameSpaces")
        // Keys are copied to a list first; namespaces with no items are skipped, and only the
        // first item of the first non-empty one is read.
        for (namespaceKey in nameSpaces.keys.toList()) {
            val nsItems = nameSpaces[namespaceKey]
            if (nsItems == null || nsItems.size() == 0) continue
            val first = nsItems[0]
            if (!first.HasMostOuterTag(CBOR_TAG_ENCODED_CBOR)) {
                throw IllegalArgumentException("Aliro doc: IssuerSignedItem must be tag-24 wrapped")
            }
            // No signature or digest check happens here, so the returned ID is unauthenticated.
            val item = CBORObject.DecodeFromBytes(first.GetByteString())
            val accessData = item[CBORObject.FromObject("4")]
                ?: throw IllegalArgumentException("Aliro doc: IssuerSignedItem missing elementValue")
            return accessData[CBORObject.FromObject(1)]?.GetByteString()
                ?: throw IllegalArgumentException("Aliro doc: AccessData missing ID (key 1)")
        }
        throw IllegalArgumentException("Aliro doc: no IssuerSignedItem present")
    }

    /**
     * Reverse of [buildFlavor1] / [buildFlavor2]. Parses [docBytes],
     * verifies the COSE_Sign1 signature against [issuerPublicKey], checks
     * MSO time-validity against [now], re-derives every IssuerSignedItem digest
     * and confirms it matches the MSO's `valueDigests`, and returns a
     * decoded [AliroParsedAccessDocument].
     *
     * @throws IllegalArgumentException on any signature / digest / validity
     *   mismatch or malformed CBOR.
     */
    @JvmStatic
    @JvmOverloads
    fun parseAndVerify(
        docBytes: ByteArray,
        issuerPublicKey: ECPublicKey,
        now: Instant = Instant.now()
    ): AliroParsedAccessDocument {
        val parsedDoc = try {
            CBORObject.DecodeFromBytes(docBytes)
        } catch (e: CBORException) {
            throw IllegalArgumentException("Aliro doc: malformed CBOR: $e", e)
        }
        val docType = parsedDoc["docType"]?.AsString()
            ?: throw IllegalArgumentException("Aliro doc: missing docType")
        require(docType == DOC_TYPE) {
            "Aliro doc: docType must be '$DOC_TYPE', got '$docType'"
        }

        val issuerSigned = parsedDoc["issuerSigned"]
            ?: throw IllegalArgumentException("Aliro doc: missing issuerSigned")
        val issuerAuth = issuerSigned["issuerAuth"]
            ?: throw IllegalArgumentException("Aliro doc: missing issuerSigned.issuerAuth")
        val nameSpaces = issuerSigned["nameSpaces"]
            ?: throw IllegalArgumentException("Aliro doc: missing issuerSigned.nameSpaces")

        // COSE_Sign1 is [protected bstr, unprotected map, payload bstr, signature bstr]; the
        // payload must be embedded, not detached.
        require(issuerAuth.size() == 4 && issuerAuth[1]?.type == CBORType.Map &&
            listOf(0, 2, 3).all { issuerAuth[it]?.type == CBORType.ByteString }) {
            "Aliro doc: issuerAuth must be a 4-element COSE_Sign1 array"
        }
        val protectedBytes = issuerAuth[0].GetByteString()
        val unprotected = issuerAuth[1]
        val payloadBytes = issuerAuth[2].GetByteString()
        val signatureRawRS = issuerAuth[3].GetByteString()

        val protectedMap = try {
            CBORObject.DecodeFromBytes(protectedBytes)
        } catch (e: CBORException) {
            throw IllegalArgumentException("Aliro doc: malformed protected header: $e", e)
        }
        val protectedAlg = protectedMap[CBORObject.FromObject(COSE_HEADER_ALG)]?.AsInt32()
        require(protectedAlg == COSE_ALG_ES256) {
            "Aliro doc: protected.alg must be ES256 ($COSE_ALG_ES256), got $protectedAlg"
        }

        val kid = unprotected[CBORObject.FromObject(COSE_HEADER_KID)]?.GetByteString()
            ?: throw IllegalArgumentException("Aliro doc: missing unprotected.kid")
        // The signature is raw 32-byte R followed by 32-byte S, not DER, matching the ES256 COSE
        // format.
        require(signatureRawRS.size == 64) {
            "Aliro doc: COSE signature must be raw R||S 64 bytes, got ${signatureRawRS.size}"
        }

        val sigStruct = CBORObject.NewArray()
        sigStruct.Add(CBORObject.FromObject("Signature1"))
        sigStruct.Add(CBORObject.FromObject(protectedBytes))
        sigStruct.Add(CBORObject.FromObject(ByteArray(0)))
        sigStruct.Add(CBORObject.FromObject(payloadBytes))
        // Rebuilt exactly as in signCoseSign1, with the received protected bytes taken as-is
        // rather than re-encoded, so the signed bytes match byte for byte; external_aad is always
        // the empty byte string.
        val sigStructBytes = sigStruct.EncodeToBytes(CBOR_OPTS)

        val sigValid = PkocCredential.verify(sigStructBytes, signatureRawRS, issuerPublicKey)
        require(sigValid) {
            "Aliro doc: COSE_Sign1 signature does not verify against the supplied issuer public key"
        }

        val payloadCbor = CBORObject.DecodeFromBytes(payloadBytes)
        require(payloadCbor.HasMostOuterTag(CBOR_TAG_ENCODED_CBOR)) {
            "Aliro doc: COSE payload must be tag-24 (encoded CBOR data item)"
        }
        val msoBytes = payloadCbor.GetByteString()
        val mso = CBORObject.DecodeFromBytes(msoBytes)

        val msoDocType = mso[CBORObject.FromObject("5")]?.AsString()
        require(msoDocType == docType) {
            "Aliro doc: MSO docType '$msoDocType' must match outer Document docType '$docType'"
        }
        val version = mso[CBORObject.FromObject("1")]?.AsString()
        // A version mismatch is only logged, so documents from other MSO versions still verify if
        // everything else matches.
        if (version != MSO_VERSION) {
            logger.warn("parseAndVerify: MSO version is '$version', expected '$MSO_VERSION'")
        }
        val digestAlg = mso[CBORObject.FromObject("2")]?.AsString()
        require(digestAlg == DIGEST_ALGORITHM_LABEL) {
            "Aliro doc: digestAlgorithm must be '$DIGEST_ALGORITHM_LABEL', got '$digestAlg'"
        }
        val timeVerificationRequired =
            mso[CBORObject.FromObject("7")]?.AsBoolean() ?: false

        val validityInfo = mso[CBORObject.FromObject("6")]
            ?: throw IllegalArgumentException("Aliro doc: MSO missing validityInfo (key '6')")
        val signedAt = parseTdate(validityInfo[CBORObject.FromObject("1")], "validityInfo.signed")
        val validFrom = parseTdate(validityInfo[CBORObject.FromObject("2")], "validityInfo.validFrom")
        val validUntil = parseTdate(validityInfo[CBORObject.FromObject("3")], "validityInfo.validUntil")
        // Bounds are inclusive: now equal to validFrom or validUntil is accepted.
        require(!now.isBefore(validFrom)) {
            "Aliro doc: now ($now) is before validFrom ($validFrom)"
        }
        require(!now.isAfter(validUntil)) {
            "Aliro doc: now ($now) is after validUntil ($validUntil)"
        }

        val deviceKeyCose = mso[CBORObject.FromObject("4")]
            ?.get(CBORObject.FromObject("1"))
            ?: throw IllegalArgumentException("Aliro doc: MSO missing deviceKeyInfo.deviceKey")
        val deviceKeySpki = decodeCoseKeyEC2ToSpki(deviceKeyCose)

        val valueDigests = mso[CBORObject.FromObject("3")]
            ?: throw IllegalArgumentException("Aliro doc: MSO missing valueDigests")

        val items = mutableListOf<AliroParsedIssuerSignedItem>()
        // Every namespace in the document must have a digest map in the MSO; extra MSO namespaces
        // with no items are not checked.
        for (nsKey in nameSpaces.keys) {
            val ns = nsKey.AsString()
            val perNsDigests = valueDigests[CBORObject.FromObject(ns)]
                ?: throw IllegalArgumentException(
                    "Aliro doc: MSO valueDigests missing namespace '$ns'")
            val nsItems = nameSpaces[nsKey]
            for (i in 0 until nsItems.size()) {
                val taggedItem = nsItems[i]
                require(taggedItem.HasMostOuterTag(CBOR_TAG_ENCODED_CBOR)) {
                    "Aliro doc: IssuerSignedItem in '$ns' must be tag-24 wrapped"
                }
                // The digest covers the tag-24 wrapped item re-encoded with the same options used
                // at build time, matching what the MSO digested; a producer with different map-key
                // order or length encoding gets a mismatch even with identical content.
                val taggedItemBytes = taggedItem.EncodeToBytes(CBOR_OPTS)
                val itemBytes = taggedItem.GetByteString()
                val item = CBORObject.DecodeFromBytes(itemBytes)
                val digestId = item[CBORObject.FromObject("1")]?.AsInt32()
                    ?: throw IllegalArgumentException("Aliro doc: IssuerSignedItem missing digestID (key '1')")
                // Duplicate digestIDs within a namespace both verify against the same stored
                // digest; digests with no matching item are not flagged.
                val storedDigest = perNsDigests[CBORObject.FromObject(digestId)]
                    ?.GetByteString()
                    ?: throw IllegalArgumentException(
                        "Aliro doc: MSO valueDigests['$ns'] missing entry for digestID $digestId")
                val computedDigest = sha256(taggedItemBytes)
                require(computedDigest.contentEquals(storedDigest)) {
                    "Aliro doc: valueDigests mismatch for '$ns' digestID $digestId"
                }

                val elementIdentifier = item[CBORObject.FromObject("3")]?.AsString()
                    ?: throw IllegalArgumentException("Aliro doc: IssuerSignedItem missing elementIdentifier")
                val accessData = item[CBORObject.FromObject("4")]
                    ?: throw IllegalArgumentException("Aliro doc: IssuerSignedItem missing elementValue (AccessData)")
                val accessVersion = accessData[CBORObject.FromObject(0)]?.AsInt32()
                    ?: throw IllegalArgumentException("Aliro doc: AccessData missing Version (int key 0)")
                val accessDataId = accessData[CBORObject.FromObject(1)]?.GetByteString()
                    ?: throw IllegalArgumentException("Aliro doc: AccessData missing ID (int key 1)")

                items.add(AliroParsedIssuerSignedItem(
                    digestId = digestId,
                    elementIdentifier = elementIdentifier,
                    accessDataVersion = accessVersion,
                    accessDataId = accessDataId,
                    accessRulesCbor = accessData[CBORObject.FromObject(2)],
                    schedulesCbor = accessData[CBORObject.FromObject(3)]))
            }
        }
        // A document whose namespaces are all empty is rejected even though its signature
        // verified.
        require(items.isNotEmpty()) { "Aliro doc: no IssuerSignedItems present" }

        return AliroParsedAccessDocument(
            docType = docType,
            items = items,
            deviceKeySpki = deviceKeySpki,
            validityWindow = AliroValidityWindow(signedAt, validFrom, validUntil),
            timeVerificationRequired = timeVerificationRequired,
            kid = kid)
    }

    /**
     * Decode an EC2 P-256 [coseKey] map into X.509 SubjectPublicKeyInfo DER
     * bytes, built from the `x`/`y` coordinates on the secp256r1 curve.
     */
    private fun decodeCoseKeyEC2ToSpki(coseKey: CBORObject): ByteArray {
        val kty = coseKey[CBORObject.FromObject(1)]?.AsInt32()
        require(kty == COSE_KTY_EC2) { "deviceKey: kty must be EC2 ($COSE_KTY_EC2), got $kty" }
        val crv = coseKey[CBORObject.FromObject(-1)]?.AsInt32()
        require(crv == COSE_CRV_P256) { "deviceKey: crv must be P-256 ($COSE_CRV_P256), got $crv" }
        val xBytes = coseKey[CBORObject.FromObject(-2)]?.GetByteString()
            ?: throw IllegalArgumentException("deviceKey: missing x coordinate (key -2)")
        val yBytes = coseKey[CBORObject.FromObject(-3)]?.GetByteString()
            ?: throw IllegalArgumentException("deviceKey: missing y coordinate (key -3)")
        require(xBytes.size == P256_COORD_LEN && yBytes.size == P256_COORD_LEN) {
            "deviceKey: x/y must be $P256_COORD_LEN-byte P-256 coords"
        }
        val algParams = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }
        val ecParams = algParams.getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(
            BigInteger(1, xBytes),
            BigInteger(1, yBytes))
        val pubSpec = ECPublicKeySpec(point, ecParams)
        val kf = KeyFactory.getInstance("EC")
        // Building from the curve spec makes KeyFactory reject coordinates not on P-256 with an
        // exception.
        return kf.generatePublic(pubSpec).encoded
    }

    /** Parse a tag-0 RFC3339 datetime into an [Instant] or throw. */
    private fun parseTdate(field: CBORObject?, fieldName: String): Instant {
        require(field != null) { "Aliro doc: missing $fieldName" }
        require(field.HasMostOuterTag(CBOR_TAG_TDATE)) {
            "Aliro doc: $fieldName must be tag-0 (RFC 3339 datetime)"
        }
        // Instant.parse takes ISO_INSTANT form with a trailing Z; RFC 3339 strings with a numeric
        // offset are rejected.
        return Instant.parse(field.AsString())
    }

    // ----- private builders -----

    /**
     * Assemble the Aliro AccessData CBOR map.
     * Keys per Aliro spec section 7.3 CDDL: `0` Version, `1` ID, `2` Rules,
     * `3` Schedules. Optional fields are omitted when null/empty (not set to
     * `Null`).
     */
    private fun buildAccessDataMap(
        version: Int,
        id: ByteArray,
        accessRules: List<CBORObject>?,
        schedules: List<CBORObject>?
    ): CBORObject {
        val map = CBORObject.NewMap()
        map[CBORObject.FromObject(0)] = CBORObject.FromObject(version)
        map[CBORObject.FromObject(1)] = CBORObject.FromObject(id)
        if (accessRules != null && accessRules.isNotEmpty()) {
            val arr = CBORObject.NewArray()
            for (r in accessRules) arr.Add(r)
            map[CBORObject.FromObject(2)] = arr
        }
        if (schedules != null && schedules.isNotEmpty()) {
            val arr = CBORObject.NewArray()
            for (s in schedules) arr.Add(s)
            map[CBORObject.FromObject(3)] = arr
        }
        return map
    }

    /**
     * Build the tag-24 wrapped IssuerSignedItem bytes. Inner map keys:
     * `"1"` digestID (int), `"2"` random (byte string), `"3"`
     * elementIdentifier (tstr), `"4"` elementValue (any).
     */
    private fun encodeIssuerSignedItemTagged(
        digestId: Int,
        random: ByteArray,
        elementIdentifier: String,
        elementValue: CBORObject
    ): ByteArray {
        val item = CBORObject.NewMap()
        item["1"] = CBORObject.FromObject(digestId)
        item["2"] = CBORObject.FromObject(random)
        item["3"] = CBORObject.FromObject(elementIdentifier)
        item["4"] = elementValue
        val itemBytes = item.EncodeToBytes(CBOR_OPTS)
        return CBORObject.FromObjectAndTag(itemBytes, CBOR_TAG_ENCODED_CBOR)
            .EncodeToBytes(CBOR_OPTS)
    }

    /**
     * Build the tag-24 wrapped MobileSecurityObject bytes. Keys: `1` version,
     * `2` digestAlgorithm, `3` valueDigests, `4` deviceKeyInfo, `5` docType,
     * `6` validityInfo, `7` timeVerificationNeeded.
     */
    private fun encodeMobileSecurityObjectTagged(
        digestsByDigestId: Map<Int, ByteArray>,
        deviceKeySpki: ByteArray,
        signedAt: Instant,
        validFrom: Instant,
        validUntil: Instant,
        timeVerificationRequired: Boolean
    ): ByteArray {
        val mso = CBORObject.NewMap()

        // key 1: version
        mso["1"] = CBORObject.FromObject(MSO_VERSION)

        // key 2: digestAlgorithm
        mso["2"] = CBORObject.FromObject(DIGEST_ALGORITHM_LABEL)

        // key 3: valueDigests = { "aliro-a": { digestID(int): digestBstr, ... } }
        val perNamespaceDigests = CBORObject.NewMap()
        // Sorting makes valueDigests independent of map iteration order, so the signed MSO bytes
        // are deterministic for a given item list.
        for ((digestId, digestBytes) in digestsByDigestId.toSortedMap()) {
            perNamespaceDigests[CBORObject.FromObject(digestId)] =
                CBORObject.FromObject(digestBytes)
        }
        val valueDigests = CBORObject.NewMap()
        valueDigests[CBORObject.FromObject(NAMESPACE)] = perNamespaceDigests
        mso["3"] = valueDigests

        // key 4: deviceKeyInfo = { 1: COSE_Key(EC2 P-256) }
        val deviceKeyInfo = CBORObject.NewMap()
        deviceKeyInfo["1"] = encodeCoseKeyEC2(deviceKeySpki)
        mso["4"] = deviceKeyInfo

        // key 5: docType
        mso["5"] = CBORObject.FromObject(DOC_TYPE)

        // key 6: validityInfo = { signed, validFrom, validUntil }
        val validityInfo = CBORObject.NewMap()
        validityInfo["1"] = encodeTdate(signedAt)
        validityInfo["2"] = encodeTdate(validFrom)
        validityInfo["3"] = encodeTdate(validUntil)
        mso["6"] = validityInfo

        // key 7: timeVerificationNeeded
        mso["7"] = CBORObject.FromObject(timeVerificationRequired)

        val msoBytes = mso.EncodeToBytes(CBOR_OPTS)
        return CBORObject.FromObjectAndTag(msoBytes, CBOR_TAG_ENCODED_CBOR)
            .EncodeToBytes(CBOR_OPTS)
    }

    /** Encode a P-256 X.509 SubjectPublicKeyInfo DER public key as a COSE_Key EC2 map. */
    private fun encodeCoseKeyEC2(spki: ByteArray): CBORObject {
        val kf = KeyFactory.getInstance("EC")
        // Non-EC or malformed SPKI input makes generatePublic or the cast throw; the curve is not
        // checked to be P-256 before crv 1 is written.
        val pub = kf.generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        val xBytes = bigIntToFixedLen(pub.w.affineX, P256_COORD_LEN)
        val yBytes = bigIntToFixedLen(pub.w.affineY, P256_COORD_LEN)

        val cose = CBORObject.NewMap()
        cose[CBORObject.FromObject(1)] = CBORObject.FromObject(COSE_KTY_EC2)
        cose[CBORObject.FromObject(-1)] = CBORObject.FromObject(COSE_CRV_P256)
        cose[CBORObject.FromObject(-2)] = CBORObject.FromObject(xBytes)
        cose[CBORObject.FromObject(-3)] = CBORObject.FromObject(yBytes)
        return cose
    }

    /**
     * Build the COSE_Sign1 envelope, signed via [AliroIssuerKey]. Payload is
     * the tag-24 wrapped MSO bytes.
     */
    private fun signCoseSign1(
        payloadTaggedBytes: ByteArray,
        issuerKey: EncryptionKey
    ): ByteArray {
        val protectedMap = CBORObject.NewMap()
        protectedMap[CBORObject.FromObject(COSE_HEADER_ALG)] =
            CBORObject.FromObject(COSE_ALG_ES256)
        val protectedBytes = protectedMap.EncodeToBytes(CBOR_OPTS)

        val pub = AliroIssuerKey.loadPublicKey(issuerKey)
        val kid = computeIssuerKid(pub)
        val unprotected = CBORObject.NewMap()
        unprotected[CBORObject.FromObject(COSE_HEADER_KID)] = CBORObject.FromObject(kid)

        // Sig_structure for COSE_Sign1 as a CBOR array.
        val sigStruct = CBORObject.NewArray()
        sigStruct.Add(CBORObject.FromObject("Signature1"))
        sigStruct.Add(CBORObject.FromObject(protectedBytes))
        sigStruct.Add(CBORObject.FromObject(ByteArray(0)))
        // The payload signed is the tag-24 wrapped MSO, not the bare MSO map; parseAndVerify
        // hashes issuerAuth[2] as received, so both sides must agree on this wrapping.
        sigStruct.Add(CBORObject.FromObject(payloadTaggedBytes))
        val sigStructBytes = sigStruct.EncodeToBytes(CBOR_OPTS)

        val signature = AliroIssuerKey.signWithIssuerKey(issuerKey, sigStructBytes)

        val coseSign1 = CBORObject.NewArray()
        coseSign1.Add(CBORObject.FromObject(protectedBytes))
        coseSign1.Add(unprotected)
        coseSign1.Add(CBORObject.FromObject(payloadTaggedBytes))
        coseSign1.Add(CBORObject.FromObject(signature))
        return coseSign1.EncodeToBytes(CBOR_OPTS)
    }

    /**
     * Build the outer Document CBOR map — `docType` plus
     * `issuerSigned.{issuerAuth, nameSpaces}`. Items are embedded as their
     * tag-24 wrapped CBOR data items.
     */
    private fun encodeDocument(
        coseSign1Bytes: ByteArray,
        issuerSignedItemsTagged: List<ByteArray>
    ): ByteArray {
        val nameSpaces = CBORObject.NewMap()
        val itemsArray = CBORObject.NewArray()
        for (taggedBytes in issuerSignedItemsTagged) {
            // Items are decoded back to CBORObjects so the tag-24 wrapper is kept in the array;
            // re-encoding them must reproduce the digested bytes.
            itemsArray.Add(CBORObject.DecodeFromBytes(taggedBytes))
        }
        nameSpaces[CBORObject.FromObject(NAMESPACE)] = itemsArray

        val issuerSigned = CBORObject.NewMap()
        // Embedded as a decoded array rather than a byte string, so issuerAuth is the COSE_Sign1
        // structure itself.
        issuerSigned["issuerAuth"] = CBORObject.DecodeFromBytes(coseSign1Bytes)
        issuerSigned["nameSpaces"] = nameSpaces

        val doc = CBORObject.NewMap()
        doc["docType"] = CBORObject.FromObject(DOC_TYPE)
        doc["issuerSigned"] = issuerSigned
        return doc.EncodeToBytes(CBOR_OPTS)
    }

    /**
     * Compute a Z9-internal `kid` for the issuer public key: the first 8
     * bytes of SHA-256 over `"key-identifier" || 0x04 || x || y`.
     */
    private fun computeIssuerKid(pubKey: ECPublicKey): ByteArray {
        // Coordinates are fixed at 32 bytes so the hashed input is always the 14-byte label, 0x04,
        // then 64 bytes.
        val xBytes = bigIntToFixedLen(pubKey.w.affineX, P256_COORD_LEN)
        val yBytes = bigIntToFixedLen(pubKey.w.affineY, P256_COORD_LEN)
        val md = MessageDigest.getInstance("SHA-256")
        md.update("key-identifier".toByteArray(Charsets.UTF_8))
        md.update(0x04.toByte())
        md.update(xBytes)
        md.update(yBytes)
        val full = md.digest()
        // Only the first 8 bytes of the 32-byte digest are kept; the kid is carried unprotected
        // and is not checked during verification.
        return full.copyOf(8)
    }

    /** Encode an [Instant] as a tag-0 RFC3339 datetime, truncated to seconds. */
    private fun encodeTdate(instant: Instant): CBORObject {
        // Sub-second precision is dropped, so a parsed validity window can be up to one second
        // earlier than the Instants passed in.
        val rfc3339 = DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))
        return CBORObject.FromObjectAndTag(rfc3339, CBOR_TAG_TDATE)
    }

    private fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    private fun bigIntToFixedLen(value: BigInteger, len: Int): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == len -> raw
            // BigInteger adds a leading zero byte when the top bit is set, so a 33-byte value
            // starting with 0x00 is trimmed to 32.
            raw.size == len + 1 && raw[0] == 0.toByte() -> raw.copyOfRange(1, raw.size)
            // Short values are left-padded with zeros; example: a 31-byte x becomes 0x00 followed
            // by those 31 bytes.
            raw.size < len -> ByteArray(len).also { dst ->
                System.arraycopy(raw, 0, dst, len - raw.size, raw.size)
            }
            else -> error("BigInteger does not fit in $len bytes: ${raw.size} bytes")
        }
    }

    /** Decode a tag-24 byte-string-wrapped CBOR data item and return its inner bytes. */
    private fun unwrapTag24(taggedBytes: ByteArray): ByteArray {
        val cbor = CBORObject.DecodeFromBytes(taggedBytes)
        require(cbor.HasMostOuterTag(CBOR_TAG_ENCODED_CBOR)) {
            "Expected tag 24 (encoded CBOR data item)"
        }
        return cbor.GetByteString()
    }

    /** 16 bytes from [SecureRandom]. */
    private fun default16ByteRandom(): ByteArray {
        // Every call returns fresh salt, so the same AccessData encoded twice gives different item
        // bytes and digests.
        val out = ByteArray(ISSUER_SIGNED_ITEM_RANDOM_LEN)
        secureRandom.nextBytes(out)
        return out
    }
}
