/*
 * Translates SchedElements into Aliro schedule CBOR with Domain2AliroSchedule.encode, mostly
 * through the fixtures' translated(). It then evaluates the result with
 * AliroScheduleInRange.isInRange at chosen times, one inside and one outside each pattern. It
 * covers weekly, monthly and yearly recurrences, StartPeriod and EndPeriod bounds, one-shot
 * windows, a malformed RecurrenceRule, the reasons for elements that have no Aliro form, and the
 * range of access-rule schedule indices.
 */
package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import java.sql.Date
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.om.sched.CustomCycle
import z9.om.sched.SchedDay.FRI
import z9.om.sched.SchedDay.MON
import z9.om.sched.SchedDay.TUES
import z9.om.sched.SchedElement
import z9.om.sched.SchedFreq.MONTHLY
import z9.om.sched.SchedFreq.WEEKLY
import z9.om.sched.SchedFreq.YEARLY

/** Domain2AliroSchedule's translation and AliroScheduleInRange's reading of it. */
class AliroScheduleTest {
    /**
     * Builds a Joda DateTime in the default zone at the whole hour, 09:00 unless another hour is
     * given.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 9) = DateTime(year, month, day, hour, 0)

    /**
     * Reads the DateTime's wall-clock fields as if they were UTC. The seconds therefore match the
     * time of day shown, whatever the default zone.
     */
    private fun epochSecond(dateTime: DateTime) =
        LocalDateTime.of(dateTime.year, dateTime.monthOfYear, dateTime.dayOfMonth, dateTime.hourOfDay, 0).toEpochSecond(ZoneOffset.UTC)

    @Test
    fun `each translated pattern is in range on its days and out of range on others`() {
        // element to (a time in range, a time out of range)
        val cases = listOf(
            officeHours.sched.elements.single() to (wednesdayMorning to saturdayMorning),
            schedElement(FRI, start = "22:00:00", stop = "06:00:00") { plusDays = 1 } to (at(2025, 3, 8, 3) to at(2025, 3, 8, 7)),
            schedElement(TUES) { calendarCycle = cycle(MONTHLY, ordinal = 2) } to (at(2025, 3, 11) to at(2025, 3, 4)),
            schedElement(FRI) { calendarCycle = cycle(MONTHLY, ordinal = -1) } to (at(2025, 3, 28) to at(2025, 3, 21)),
            schedElement { calendarCycle = cycle(MONTHLY); monthDays = setOf(15) } to (at(2025, 3, 15) to at(2025, 3, 14)),
            schedElement { calendarCycle = cycle(MONTHLY); monthDays = setOf(-1) } to (at(2025, 2, 28) to at(2025, 2, 27)),
            schedElement(MON) { calendarCycle = cycle(YEARLY, ordinal = 1, month = 3) } to (at(2025, 3, 3) to at(2025, 3, 10)),
            schedElement { calendarCycle = cycle(YEARLY, month = 3); monthDays = setOf(15) } to (at(2025, 3, 15) to at(2025, 4, 15)),
            schedElement(MON) { calendarCycle = cycle(WEEKLY, interval = 2) } to (at(2025, 1, 20) to at(2025, 1, 13)),
        )
        for ((elem, times) in cases) {
            val schedule = translated(elem)
            assertTrue(AliroScheduleInRange.isInRange(schedule, times.first), "$schedule at ${times.first}")
            assertFalse(AliroScheduleInRange.isInRange(schedule, times.second), "$schedule at ${times.second}")
        }
    }

    @Test
    fun `StartPeriod and EndPeriod bound a recurrence, and a one-shot window ends before its EndPeriod`() {
        // With the through date set to Wednesday's date, Wednesday morning is still in range and
        // the next day is not.
        val bounded = translated(officeHours.sched.elements.single(), Date.valueOf("2025-03-05"))
        assertTrue(AliroScheduleInRange.isInRange(bounded, wednesdayMorning))
        assertFalse(AliroScheduleInRange.isInRange(bounded, at(2025, 3, 6)))
        // With the from date set to the next day, Wednesday is excluded and that day is in range.
        val notYetBegun = translated(officeHours.sched.elements.single(), validFromDate = Date.valueOf("2025-03-06"))
        assertFalse(AliroScheduleInRange.isInRange(notYetBegun, wednesdayMorning))
        assertTrue(AliroScheduleInRange.isInRange(notYetBegun, at(2025, 3, 6)))

        // Keys 0 and 1 hold the window's start and end in seconds. Reads at 08:00, 09:00 and 10:00
        // show the start included and the end excluded.
        val oneShot = CBORObject.NewMap()
            .Add(0, epochSecond(at(2025, 3, 5, 9)))
            .Add(1, epochSecond(at(2025, 3, 5, 10)))
        assertFalse(AliroScheduleInRange.isInRange(oneShot, at(2025, 3, 5, 8)))
        assertTrue(AliroScheduleInRange.isInRange(oneShot, at(2025, 3, 5, 9)))
        assertFalse(AliroScheduleInRange.isInRange(oneShot, at(2025, 3, 5, 10)))
    }

    @Test
    fun `a RecurrenceRule that is not five elements long is refused`() {
        // Key 2 holds a three-element RecurrenceRule, and anything but five elements is refused
        // with IllegalArgumentException.
        val malformed = CBORObject.NewMap().Add(0, 0).Add(2, CBORObject.NewArray().Add(3600).Add(1).Add(2))
        assertThrows<IllegalArgumentException> { AliroScheduleInRange.isInRange(malformed, wednesdayMorning) }
    }

    @Test
    fun `elements with no Aliro form are skipped with their reason`() {
        val cases = listOf(
            "customCycle" to schedElement(MON) { customCycle = CustomCycle().apply { enabled = true } },
            "holiday-only" to SchedElement().apply { holidays = true },
            "empty schedDays" to SchedElement(),
            "no start" to schedElement(MON) { start = null },
            "no stop" to schedElement(MON) { stop = null },
            "non-positive duration" to schedElement(MON, start = "18:00:00", stop = "08:00:00"),
            "WEEKLY with no recognized weekday" to schedElement { calendarCycle = cycle(WEEKLY) },
            "MONTHLY ordinal with no weekday" to schedElement { calendarCycle = cycle(MONTHLY, ordinal = 1) },
            "MONTHLY monthDays mixing" to schedElement { calendarCycle = cycle(MONTHLY); monthDays = setOf(1, -1) },
            "MONTHLY with no ordinal" to schedElement { calendarCycle = cycle(MONTHLY) },
            "YEARLY requires an anchor month" to schedElement(MON) { calendarCycle = cycle(YEARLY) },
            "YEARLY ordinal with no weekday" to schedElement { calendarCycle = cycle(YEARLY, ordinal = 1, month = 3) },
            "YEARLY monthDay out of range" to schedElement { calendarCycle = cycle(YEARLY, month = 3); monthDays = setOf(40) },
            "YEARLY with multiple monthDays" to schedElement { calendarCycle = cycle(YEARLY, month = 3); monthDays = setOf(1, 2) },
            "YEARLY requires an ordinal weekday or a monthDay" to schedElement(MON) { calendarCycle = cycle(YEARLY, month = 3) },
        )
        for ((reason, elem) in cases) {
            val result = Domain2AliroSchedule.encode(elem)
            assertTrue(result is AliroScheduleResult.Skipped && result.reason.startsWith(reason), "$reason: $result")
        }
    }

    @Test
    fun `an access rule refuses schedule indices outside 0 to 7`() {
        // Indices 0 and 7 set bits 0 and 7 of key 1, and 0x01 + 0x80 = 0x81.
        assertEquals(0x81, Domain2AliroAccessRule.encode(false, setOf(0, 7))[CBORObject.FromObject(1)].AsInt32())
        // Index 8 as an allow and -1 as a deny both lie outside 0 to 7 and are refused.
        assertThrows<IllegalArgumentException> { Domain2AliroAccessRule.encode(false, allowScheduleIndices = setOf(8)) }
        assertThrows<IllegalArgumentException> { Domain2AliroAccessRule.encode(false, denyScheduleIndices = setOf(-1)) }
    }
}
