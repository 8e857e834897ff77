package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.joda.time.DateTime

object AliroScheduleInRange {

    // RecurrenceRule pattern keys.
    private const val PATTERN_WEEKLY = 2
    private const val PATTERN_MONTHLY_BY_WEEKDAY = 3
    private const val PATTERN_MONTHLY_BY_DATE = 4
    private const val PATTERN_YEARLY_BY_WEEKDAY = 5
    private const val PATTERN_YEARLY_BY_DATE = 6

    private const val SECONDS_PER_DAY = 86400L

    /**
     * Returns true if [now] falls within the Aliro 1.0 [scheduleCbor]
     * (a CBOR map with keys `0=StartPeriod`, `1=EndPeriod`,
     * `2=RecurrenceRule`) at the given instant.
     *
     * On a structurally invalid schedule (RecurrenceRule is not a
     * conformant 5-element array), throws
     * IllegalArgumentException.
     */
    fun isInRange(scheduleCbor: CBORObject, now: DateTime): Boolean {
        // StartPeriod is required in every branch; it opens both the one-shot window and a
        // recurrence, and anchors the time of day and the interval counts of recurrences.
        val startEpochSec = scheduleCbor.get(CBORObject.FromObject(0))
            ?.AsInt64Value()
            ?: throw IllegalStateException(
                "Aliro Schedule missing StartPeriod (key 0)",
            )
        val endEpochSec = scheduleCbor.get(CBORObject.FromObject(1))
            ?.AsInt64Value()
        val recurrence = scheduleCbor.get(CBORObject.FromObject(2))

        // Now is read in the system zone while the periods are decoded as UTC wall-clock values,
        // so the comparisons below treat StartPeriod and EndPeriod as local times with no offset.
        val nowLocal = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(now.millis),
            ZoneId.systemDefault(),
        )

        if (endEpochSec != null) {
            val endLocal = LocalDateTime.ofEpochSecond(
                endEpochSec, 0, ZoneOffset.UTC,
            )
            // EndPeriod bounds recurring schedules too; past it nothing matches whatever the rule
            // says.
            if (nowLocal.isAfter(endLocal)) return false
        }

        if (recurrence == null) {
            // Without a RecurrenceRule, treat the schedule as a one-shot
            // covering [StartPeriod, EndPeriod). EndPeriod is optional;
            // missing it means unbounded.
            val startLocal = LocalDateTime.ofEpochSecond(
                startEpochSec, 0, ZoneOffset.UTC,
            )
            if (nowLocal.isBefore(startLocal)) return false
            if (endEpochSec != null) {
                val endLocal = LocalDateTime.ofEpochSecond(
                    endEpochSec, 0, ZoneOffset.UTC,
                )
                // EndPeriod itself is exclusive: now equal to it is out of range.
                return nowLocal.isBefore(endLocal)
            }
            return true
        }
        if (recurrence.size() != 5) {
            throw IllegalArgumentException(
                "Aliro RecurrenceRule must be a 5-element array, got ${recurrence.size()}",
            )
        }
        val durationSec = recurrence.get(0).AsInt64Value()
        val bitmask = recurrence.get(1).AsInt32()
        val pattern = recurrence.get(2).AsInt32()
        // An interval of 0 or less is treated as 1, every period.
        val interval = recurrence.get(3).AsInt32().coerceAtLeast(1)
        val nth = recurrence.get(4).AsInt32()

        val startLocal = LocalDateTime.ofEpochSecond(
            startEpochSec, 0, ZoneOffset.UTC,
        )
        // Before StartPeriod nothing matches, whatever the rule says.
        if (nowLocal.isBefore(startLocal)) return false
        val timeOfDay = startLocal.toLocalTime()
        val anchorDate = startLocal.toLocalDate()
        // Extra day so an occurrence that started on an earlier date still reaches now; e.g. 90000
        // s (25 h) gives 2, and offsets 0..2 check today and the two days before.
        val windowDays = (durationSec / SECONDS_PER_DAY).toInt() + 1

        // Walk back by candidateDate from nowLocal.date. On each
        // candidate day: if it matches the recurrence rule, build the
        // occurrence at candidateDate + timeOfDay. If now falls inside
        // [occurrenceStart, occurrenceStart + duration), return true.
        // A duration longer than 24h covers multiple days; the loop
        // catches whichever starting day includes nowLocal.
        for (offset in 0..windowDays) {
            val candidateDate = nowLocal.toLocalDate().minusDays(offset.toLong())
            // An unknown pattern throws IllegalStateException here, and only once a candidate day
            // is checked, not while the rule is parsed.
            if (!dateMatchesPattern(candidateDate, pattern, bitmask, interval, nth, anchorDate))
                continue
            val candidateStart = LocalDateTime.of(candidateDate, timeOfDay)
            val candidateEnd = candidateStart.plusSeconds(durationSec)
            // Each occurrence is half-open: its start is included and start plus duration is not.
            // A duration of 0 never matches.
            if (!nowLocal.isBefore(candidateStart) && nowLocal.isBefore(candidateEnd))
                return true
        }

        return false
    }

    private fun dateMatchesPattern(
        date: LocalDate,
        pattern: Int,
        mask: Int,
        interval: Int,
        nth: Int,
        anchorDate: LocalDate,
    ): Boolean = when (pattern) {
        PATTERN_WEEKLY ->
            weekdayInMask(date, mask) &&
            weeksOnInterval(anchorDate, date, interval)
        PATTERN_MONTHLY_BY_WEEKDAY ->
            weekdayInMask(date, mask) &&
            isNthWeekdayOfMonth(date, nth) &&
            monthsOnInterval(anchorDate, date, interval)
        PATTERN_MONTHLY_BY_DATE ->
            monthlyByDateMatch(date, mask, nth) &&
            monthsOnInterval(anchorDate, date, interval)
        // The same mask carries weekday bits 0–6 and month bits 7–18, so the two tests read
        // separate bit ranges.
        PATTERN_YEARLY_BY_WEEKDAY ->
            monthInYearlyMask(date, mask) &&
            weekdayInMask(date, mask) &&
            isNthWeekdayOfMonth(date, nth) &&
            yearsOnInterval(anchorDate, date, interval)
        PATTERN_YEARLY_BY_DATE ->
            monthInYearlyMask(date, mask) &&
            date.dayOfMonth == resolveDayOfMonth(date, nth) &&
            yearsOnInterval(anchorDate, date, interval)
        else -> throw IllegalStateException(
            "AliroScheduleInRange: unsupported RecurrenceRule pattern $pattern",
        )
    }

    private fun weekdayInMask(date: LocalDate, mask: Int): Boolean {
        val bit = dayOfWeekBit(date.dayOfWeek)
        return (mask shr bit) and 1 == 1
    }

    private fun monthlyByDateMatch(date: LocalDate, mask: Int, nth: Int): Boolean {
        // If nth is 0, bit (dayOfMonth - 1) of the mask identifies the day.
        // Otherwise the mask is ignored and only nth (a specific day of
        // month) is used.
        return if (nth == 0) {
            (mask shr (date.dayOfMonth - 1)) and 1 == 1
        } else {
            date.dayOfMonth == resolveDayOfMonth(date, nth)
        }
    }

    private fun monthInYearlyMask(date: LocalDate, mask: Int): Boolean {
        // Month bits sit above the weekday bits: January is bit 7 and December is bit 18, e.g.
        // March tests bit 9.
        return (mask shr (6 + date.monthValue)) and 1 == 1
    }

    /**
     * nth=+1..+5 → "the [1st|2nd|3rd|4th|5th] weekday of the month".
     * nth=-1..-5 → counted back from the last occurrence.
     * nth=0 → never matches.
     */
    private fun isNthWeekdayOfMonth(date: LocalDate, nth: Int): Boolean {
        return when {
            // Days 1–7 are the 1st occurrence, 8–14 the 2nd, and so on; e.g. day 15 gives 3.
            nth > 0 -> (date.dayOfMonth - 1) / 7 + 1 == nth
            nth < 0 -> {
                val daysFromEnd = date.lengthOfMonth() - date.dayOfMonth
                // Same split, counted from the month end; e.g. in a 31-day month day 25 gives
                // daysFromEnd 6, so it is the last one (-1).
                daysFromEnd / 7 + 1 == -nth
            }
            else -> false
        }
    }

    /**
     * Resolves nth (positive = day-of-month counting from start;
     * negative = from end of month; 0 = 0, which matches no day).
     */
    private fun resolveDayOfMonth(date: LocalDate, nth: Int): Int = when {
        nth > 0 -> nth
        // -1 is the last day; e.g. in February of a 28-day year -1 gives 28 and -3 gives 26.
        // Values past the month length give a day no date has, so nothing matches.
        nth < 0 -> date.lengthOfMonth() + nth + 1
        else -> 0
    }

    private fun weeksOnInterval(anchor: LocalDate, date: LocalDate, interval: Int): Boolean {
        if (interval <= 1) return true
        val anchorWeekStart = mondayOf(anchor)
        val dateWeekStart = mondayOf(date)
        // Both dates are Mondays, so the difference divides exactly by 7. floorMod keeps dates
        // before the anchor on the same cycle.
        val weeksBetween = ((dateWeekStart.toEpochDay() - anchorWeekStart.toEpochDay()) / 7)
            .toInt()
        return Math.floorMod(weeksBetween, interval) == 0
    }

    private fun monthsOnInterval(anchor: LocalDate, date: LocalDate, interval: Int): Boolean {
        if (interval <= 1) return true
        val monthsBetween =
            (date.year - anchor.year) * 12 + (date.monthValue - anchor.monthValue)
        return Math.floorMod(monthsBetween, interval) == 0
    }

    private fun yearsOnInterval(anchor: LocalDate, date: LocalDate, interval: Int): Boolean {
        if (interval <= 1) return true
        return Math.floorMod(date.year - anchor.year, interval) == 0
    }

    private fun mondayOf(date: LocalDate): LocalDate =
        date.minusDays((date.dayOfWeek.value - 1).toLong())

    /**
     * Bit assignment for the day-of-week mask field
     * (bits 0–6 are MON–SUN). DayOfWeek.MONDAY.value = 1 → bit 0,
     * SUNDAY = 7 → bit 6.
     */
    private fun dayOfWeekBit(dow: DayOfWeek): Int = dow.value - 1
}
