package z9.platform.aliro

import java.math.BigInteger
import java.util.Arrays

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DevActionBadRequestException
import z9.drivers.access.DoorAccessDriverBase
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorResult
import z9.xml.AccountRef
import z9.xml.CredRef
import z9.xml.DoorRef

/**
 * Logger for this file, under AliroPresentCredProcessor.
 */
private val logger: Logger = LogManager.getLogger(AliroPresentCredProcessor::class.java)

/**
 * Aliro present-cred processor. Parses the presented access document, locates the `Cred` by
 * `accessDataId == credNum` under `CredTechnology ∈ {BLE_ALIRO, NFC_ALIRO}`, resolves the issuer's
 * verification key via [AliroIssuerKey.resolveIssuerAccount] + [AliroIssuerKey.findIssuerKey],
 * runs [Domain2Aliro.parseAndVerify], and binds the presenting device by comparing the document's
 * device-key SPKI against the cred's `EncryptionKey.bytes`. Doors whose account is not licensed for
 * [DevPlatform.ALIRO] are rejected at the entry point.
 *
 * The cred and door must belong to the same account (or both to none).
 *
 * When the cred can be converted to a bitbuffer, the result also carries an
 * [AliroDocDoorAccessTransactionProcessor] bound to the resolved [Cred] and the parsed document.
 */
class AliroPresentCredProcessor : PresentCredProcessor {

    /**
     * Request errors throw DevActionBadRequestException; every other denial returns a failed
     * PresentCredProcessorResult with a reason string.
     */
    override fun onPresentCred(
        controller: Controller?,
        dbFacade: DbFacade,
        session: Session,
        dev: Dev,
        params: PresentCredDevActionParams,
        daemonGlobals: Z9DaemonGlobals,
        keystoreConfig: KeystoreConfig?,
        logPrefix: String
    ): PresentCredProcessorResult {
        val credTechnology = params.credTechnology
            ?: throw DevActionBadRequestException("CredTechnology must not be null")

        // Any other technology is a caller error and throws, unlike the denials below, which
        // return a result.
        if (credTechnology != CredTechnology.BLE_ALIRO && credTechnology != CredTechnology.NFC_ALIRO)
        {
            throw DevActionBadRequestException("CredTechnology must be BLE_ALIRO or NFC_ALIRO: $credTechnology")
        }

        val credContents = params.credContents
        if (credContents == null || credContents.isEmpty())
        {
            throw DevActionBadRequestException("CredContents must not be empty")
        }

        // Resolve which Door this presentation is for.
        val door: Door = when (dev.devType)
        {
            DevType.DOOR ->
            {
                // proxySafeCast is used because the Dev may be a persistence proxy that a plain
                // cast would reject.
                ObjectModel.proxySafeCast(dev, Door::class.java)
            }
            DevType.CRED_READER ->
            {
                val parent = dev.getLogicalParent()
                    ?: throw DevActionBadRequestException("$dev: CredReader has no logicalParent")
                // A CredReader only serves a Door; readers under any other parent type are
                // refused.
                if (parent.getDevType() != DevType.DOOR)
                {
                    throw DevActionBadRequestException("$dev: CredReader logicalParent is not a DOOR")
                }
                ObjectModel.proxySafeCast(parent, Door::class.java)
            }
            else ->
            {
                throw DevActionBadRequestException("$dev: not CRED_READER or DOOR")
            }
        }
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: ${credContents.size} bytes")

        // Platform-entitlement gate: reject ALIRO presentations at any door whose account isn't
        // licensed for the ALIRO platform BEFORE doing any cryptographic work or db lookups.
        if (!LicenseFacade.checkDevPlatform(DevPlatform.ALIRO, door.account))
        {
            // Returns a failed result rather than throwing, so an unlicensed door is reported like
            // any other denial.
            return PresentCredProcessorResult(
                false,
                "Aliro is not licensed for ${DoorRef(door)} (account=${door.account?.let { AccountRef(it).toString() } ?: "(none)"})"
            )
        }

        // Step 1: CBOR-peek the accessDataId to extract the credentialIdentifier (= cred.credNum).
        // We do this BEFORE signature verification because we need to find the Cred row to know
        // which IssuerKey to verify against. The peek parses minimally without verifying anything;
        // a forged blob with no matching Cred is rejected during cred lookup.
        val credNum = try
        {
            val accessDataIdBytes = Domain2Aliro.peekAccessDataId(credContents)
            // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still gives
            // a positive credNum matching the stored value; two bytes 0x01 0x00 give 256.
            BigInteger(1, accessDataIdBytes)
        }
        catch (ex: IllegalArgumentException)
        {
            return PresentCredProcessorResult(false, "Aliro doc malformed: ${ex.message}")
        }

        // Matches both Aliro technologies regardless of which one was presented, so a BLE
        // presentation can resolve an NFC cred and vice versa.
        val credCriteria = session.createCriteria(Cred::class.java)
            .createAlias("credTemplate", "tpl")
            .add(Restrictions.eq("cardPin.credNum", credNum))
            .add(Restrictions.`in`("tpl.cardPinTemplate.credTechnology", listOf(CredTechnology.BLE_ALIRO, CredTechnology.NFC_ALIRO)))

        @Suppress("UNCHECKED_CAST")
        val credMatches = credCriteria.list() as List<Cred>

        if (credMatches.isEmpty())
        {
            return PresentCredProcessorResult(
                false,
                "No Aliro Cred found with credNum=$credNum"
            )
        }

        if (credMatches.size > 1)
        {
            // Multiple creds with the same credNum is a data-integrity problem; log it and use the first.
            logger.warn("${logPrefix}onPresentCred: ${credMatches.size} Aliro Creds match credNum=$credNum; using the first")
        }

        // The list is non-empty here; when several match, which one comes first depends on the
        // query's result order.
        val cred = credMatches.first()

        // Step 2: load the issuer's verification key for the cred's resolved issuer account.
        val issuerAccount = AliroIssuerKey.resolveIssuerAccount(cred.account)
        // A null issuerAccount still reaches findIssuerKey; only a missing key rejects the
        // presentation.
        val issuerKey = AliroIssuerKey.findIssuerKey(session, issuerAccount)
            ?: return PresentCredProcessorResult(
                false,
                "No Aliro IssuerKey for account ${issuerAccount?.let { AccountRef(it) } ?: "(null)"}"
            )
        val issuerPublicKey = AliroIssuerKey.loadPublicKey(issuerKey)

        // Step 3: full parse and verification against the issuer's public key.
        val parseResult = try
        {
            // Only IllegalArgumentException becomes a failed result; any other exception from
            // verification propagates to the caller.
            Domain2Aliro.parseAndVerify(credContents, issuerPublicKey)
        }
        catch (ex: IllegalArgumentException)
        {
            return PresentCredProcessorResult(false, "Aliro doc validation failed: ${ex.message}")
        }

        // Step 4: bind the presenting device to the cred by comparing the device-key SPKI we just
        // decoded from the doc to the cred's enrolled EncryptionKey.
        if (cred.encryptionKeyRef == null)
        {
            return PresentCredProcessorResult(
                false,
                "${CredRef(cred)} has no encryptionKeyRef; cannot verify device-key binding"
            )
        }
        // encryptionKeyRef was checked for null just above, so this load is only reached with a
        // reference.
        val enrolledKey = dbFacade.loadEncryptionKey(session, cred.encryptionKeyRef)
            ?: return PresentCredProcessorResult(
                false,
                "Unable to load EncryptionKey for ${CredRef(cred)}: keyIdentifier=${cred.encryptionKeyRef.keyIdentifier}"
            )
        val enrolledBytes = enrolledKey.bytes
            ?: return PresentCredProcessorResult(
                false,
                "${CredRef(cred)} EncryptionKey has no bytes; cannot verify device-key binding"
            )

        // Compares contents, not references; any difference in SPKI encoding, even with the same
        // key, fails the binding.
        if (!Arrays.equals(enrolledBytes, parseResult.deviceKeySpki))
        {
            return PresentCredProcessorResult(
                false,
                "Aliro doc deviceKey does not match enrolled device public key for ${CredRef(cred)}"
            )
        }

        // Cross-account check — a cred from one account doesn't open doors owned by another.
        val doorAccount = door.account
        val credAccount = cred.account
        // Accounts must match exactly: a cred with an account is refused at a door without one,
        // and the reverse.
        if (doorAccount == null && credAccount != null)
        {
            return PresentCredProcessorResult(
                false,
                "${CredRef(cred)} has account=${AccountRef(credAccount)} but ${DoorRef(door)} has no account"
            )
        }
        if (doorAccount != null && credAccount == null)
        {
            return PresentCredProcessorResult(
                false,
                "${CredRef(cred)} has no account but ${DoorRef(door)} has account=${AccountRef(doorAccount)}"
            )
        }
        // Accounts are compared by unid rather than object identity, so two loaded instances of
        // the same account still match.
        if (doorAccount != null && credAccount != null && doorAccount.unid != credAccount.unid)
        {
            return PresentCredProcessorResult(
                false,
                "${CredRef(cred)} account=${AccountRef(credAccount)} does not match ${DoorRef(door)} account=${AccountRef(doorAccount)}"
            )
        }

        // Best-effort conversion of the cred to a BitBuffer; on failure, log and continue without one.
        val bitbuffer = try
        {
            // Any exception is swallowed here; the presentation still succeeds, but without a
            // bitbuffer and without a transaction processor.
            DoorAccessDriverBase.credToBitBuffer(cred)
        }
        catch (ex: Exception)
        {
            logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: unable to convert ${CredRef(cred)} to bitbuffer: ${ex.message}")
            null
        }

        // The kid is logged as lowercase hex, two digits per byte, so 0x0A 0xFF prints as 0aff.
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: validated ${CredRef(cred)} via ${parseResult.items.size} IssuerSignedItem(s); kid=${parseResult.kid.joinToString("") { "%02x".format(it) }}")

        val result = PresentCredProcessorResult(
            EvtCredRef(cred),
            cred.credHolder?.let { EvtCredHolderRef(it) },
            bitbuffer
        )

        // Attach a transaction processor bound to the parsed document, only when a bitbuffer is available.
        if (bitbuffer != null)
        {
            // Pass along the door's Aliro reader-group identifier, if one is set and non-empty.
            val doorConfig = door.getDoorConfig()
            // An empty identifier is treated the same as an unset one and passed as null.
            val readerAliroIdentifier = doorConfig?.aliroReaderGroupConfig?.aliroIdentifier
                ?.takeIf { it.isNotEmpty() }
            result.doorAccessTransactionProcessor =
                AliroDocDoorAccessTransactionProcessor(bitbuffer, cred, parseResult, readerAliroIdentifier)
        }

        return result
    }
}
