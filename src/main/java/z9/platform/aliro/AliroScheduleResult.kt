/*
 * Holds a schedule translation outcome: either the encoded CBOR or the reason it was skipped.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject

/**
 * Result of translating a schedule.
 */
sealed class AliroScheduleResult {
    data class Translated(val cbor: CBORObject) : AliroScheduleResult()
    data class Skipped(val reason: String) : AliroScheduleResult()
}
