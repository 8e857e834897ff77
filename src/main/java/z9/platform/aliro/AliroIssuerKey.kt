/*
 * Manages an EC secp256r1 issuer key for each root account, stored as an EncryptionKey row tagged
 * with KEY_IDENTIFIER. findOrBootstrapIssuerKey walks up to the root account, then returns the
 * stored key or generates one and saves its PKCS#8 bytes. loadPrivateKey decodes those bytes after
 * checking the algorithm tag, and loadPublicKey derives the matching public key from them.
 * signWithIssuerKey signs with SHA-256 ECDSA and turns the DER signature into 64 raw bytes, r
 * followed by s.
 */
package z9.platform.aliro

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.spec.ECParameterSpec
import org.bouncycastle.jce.spec.ECPublicKeySpec
import org.hibernate.Session
import org.hibernate.criterion.Restrictions

import z9.om.Account
import z9.om.cred.encryptionkeys.EncryptionKey

object AliroIssuerKey {

    @JvmField
    val KEY_IDENTIFIER = "ALIRO_ISSUER"

    @JvmField
    val ALGORITHM_PRIVATE = "EC_PRIVATE_secp256r1"

    private const val EC_CURVE = "secp256r1"
    private const val KEY_SIZE_BITS = 256

    @JvmStatic
    fun findIssuerKey(session: Session, account: Account?): EncryptionKey? {
        // A null account matches only a key stored with no account; uniqueResult gives null when
        // no row matches and throws if several match.
        val criteria = session.createCriteria(EncryptionKey::class.java)
            .add(Restrictions.eq("keyIdentifier", KEY_IDENTIFIER))
        if (account == null) {
            criteria.add(Restrictions.isNull("account"))
        } else {
            criteria.add(Restrictions.eq("account", account))
        }
        return criteria.uniqueResult() as EncryptionKey?
    }

    /**
     * Shared source of randomness for key generation in findOrBootstrapIssuerKey.
     */
    private val secureRandom = SecureRandom()

    @JvmStatic
    fun resolveIssuerAccount(account: Account?): Account? {
        // Follows parent links to the top: child, then parent, then root returns root; an account
        // with no parent returns itself, and null returns null.
        var cursor: Account? = account
        while (cursor?.parent != null) {
            cursor = cursor!!.parent
        }
        return cursor
    }

    @JvmStatic
    fun findOrBootstrapIssuerKey(session: Session, account: Account?): EncryptionKey {
        // Keys are looked up and stored on the root, so every account under one root gets the same
        // key.
        val issuerAccount = resolveIssuerAccount(account)
        findIssuerKey(session, issuerAccount)?.let { return it }
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec(EC_CURVE), secureRandom)
        val keyPair = kpg.generateKeyPair()
        // The JCA encoding of an EC private key is PKCS#8, the form loadPrivateKey decodes.
        val privateKeyBytes = keyPair.private.encoded
        val encryptionKey = EncryptionKey(ALGORITHM_PRIVATE, KEY_SIZE_BITS, KEY_IDENTIFIER, privateKeyBytes)
        encryptionKey.account = issuerAccount
        // The row only joins the caller's session; it is written when that session flushes or
        // commits.
        session.save(encryptionKey)
        return encryptionKey
    }

    @JvmStatic
    fun loadPrivateKey(issuerKey: EncryptionKey): ECPrivateKey {
        // Rows stored under any other algorithm tag fail here with IllegalArgumentException.
        require(issuerKey.algorithm == ALGORITHM_PRIVATE) {
            "Expected Aliro IssuerKey algorithm '$ALGORITHM_PRIVATE', got '${issuerKey.algorithm}'"
        }
        val keyFactory = KeyFactory.getInstance("EC")
        val keySpec = PKCS8EncodedKeySpec(issuerKey.bytes)
        return keyFactory.generatePrivate(keySpec) as ECPrivateKey
    }

    @JvmStatic
    fun loadPublicKey(issuerKey: EncryptionKey): ECPublicKey {
        val privateKey = loadPrivateKey(issuerKey)
        val ecParams = ECParameterSpec(
            ECNamedCurveTable.getParameterSpec(EC_CURVE).curve,
            ECNamedCurveTable.getParameterSpec(EC_CURVE).g,
            ECNamedCurveTable.getParameterSpec(EC_CURVE).n,
            ECNamedCurveTable.getParameterSpec(EC_CURVE).h
        )
        // The public point is Q = d·G, where d is the private scalar s.
        val q = ecParams.g.multiply(privateKey.s)
        val pubKeySpec = ECPublicKeySpec(q, ecParams)
        // The BouncyCastle provider is registered on first use, so the BouncyCastle
        // ECPublicKeySpec can be turned into a key.
        val provider = Security.getProvider("BC") ?: run {
            val bc = BouncyCastleProvider()
            Security.addProvider(bc)
            bc
        }
        val keyFactory = KeyFactory.getInstance("EC", provider)
        val pubKey = keyFactory.generatePublic(pubKeySpec)
        // Re-encoding as SubjectPublicKeyInfo and decoding with the default provider returns a
        // standard JCA key rather than a BouncyCastle one.
        val spki = pubKey.encoded
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
    }

    @JvmStatic
    fun signWithIssuerKey(issuerKey: EncryptionKey, data: ByteArray): ByteArray {
        val privateKey = loadPrivateKey(issuerKey)
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        signer.update(data)
        val asn1Signature = signer.sign()
        return stripAsn1ToRawRS(asn1Signature)
    }

    private fun stripAsn1ToRawRS(signature: ByteArray): ByteArray {
        // An input of exactly 64 bytes is treated as already raw.
        if (signature.size == 64) return signature
        // Standard ECDSA DER: 0x30 [len] 0x02 [rLen] [r] 0x02 [sLen] [s]
        val rLen = signature[3].toInt()
        val rStart = 4
        val sLen = signature[5 + rLen].toInt()
        val sStart = 6 + rLen
        val rRaw = signature.copyOfRange(rStart, rStart + rLen)
        val sRaw = signature.copyOfRange(sStart, sStart + sLen)
        // Normalize each component to exactly 32 bytes
        val r = padOrStripTo32(rRaw)
        val s = padOrStripTo32(sRaw)
        return r + s
    }

    private fun padOrStripTo32(bytes: ByteArray): ByteArray {
        // A 33-byte r with a leading 0x00 sign byte becomes 32 bytes, and a 31-byte r gains one
        // leading zero.
        if (bytes.size == 32) return bytes
        if (bytes.size > 32 && bytes[0] == 0.toByte()) {
            // Strip leading zero byte
            return bytes.copyOfRange(1, bytes.size)
        }
        if (bytes.size < 32) {
            // Pad with leading zeros
            val out = ByteArray(32)
            System.arraycopy(bytes, 0, out, 32 - bytes.size, bytes.size)
            return out
        }
        // Any other longer value keeps only its last 32 bytes.
        return bytes.copyOfRange(bytes.size - 32, bytes.size)
    }
}
