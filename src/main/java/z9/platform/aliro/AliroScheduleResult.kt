package z9.platform.aliro

import com.upokecenter.cbor.CBORObject

/**
 * Αποτέλεσμα translation ενός σχεδίου.
 */
sealed class AliroScheduleResult {
    /**
     * Holds the encoded Aliro schedule map.
     */
    data class Translated(val cbor: CBORObject) : AliroScheduleResult()
    /**
     * The schedule could not be expressed in Aliro; reason says why.
     */
    data class Skipped(val reason: String) : AliroScheduleResult()
}
