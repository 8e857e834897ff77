package z9.platform.aliro

import com.upokecenter.cbor.CBORObject
import java.sql.Date
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedFreq

/**
 * Best-effort translation of a single Z9 [SchedElement] to an Aliro Schedule.
 *
 * The encoded schedule is a CBOR map holding an absolute `startPeriod` (epoch seconds), an
 * optional `endPeriod`, flags and a recurrence rule
 * `[duration, daysOfWeek, pattern, interval, ordinal]`.
 *
 * A `SchedElement` is a time-of-day window plus a cycle; the enclosing schedule's validFrom /
 * validThrough dates can be passed in to bound it. Elements that cannot be represented produce
 * [AliroScheduleResult.Skipped] with a reason instead of an approximation.
 */
object Domain2AliroSchedule {

    /**
     * Date used for `startPeriod` when no validFrom date is given. 2025-01-06 is a Monday.
     */
    private val ANCHOR_MONDAY: LocalDate = LocalDate.of(2025, 1, 6)

    private const val SCHEDULE_KEY_START_PERIOD = 0
    private const val SCHEDULE_KEY_END_PERIOD = 1
    private const val SCHEDULE_KEY_RECURRENCE_RULE = 2
    private const val SCHEDULE_KEY_FLAGS = 3

    /** Recurrence pattern values written into the recurrence rule. */
    private const val PATTERN_WEEKLY = 2
    private const val PATTERN_MONTHLY_BY_WEEKDAY = 3  // daysOfWeek=weekday bits; ordinal=week of month
    private const val PATTERN_MONTHLY_BY_DATE = 4
    private const val PATTERN_YEARLY_BY_WEEKDAY = 5   // daysOfWeek=weekday bits + month bit; ordinal=week
    private const val PATTERN_YEARLY_BY_DATE = 6      // daysOfWeek=month bit; ordinal=monthDay

    /** Flags value written into every encoded schedule. */
    private const val SCHEDULE_FLAGS_LOCAL_TIME = 0

    private const val SECONDS_PER_DAY = 86_400

    /** Z9 SchedDay → Aliro daysOfWeek bitmask bit (D0=Monday, D6=Sunday). */
    private val SCHED_DAY_TO_BIT: Map<SchedDay, Int> = mapOf(
        SchedDay.MON to 0,
        SchedDay.TUES to 1,
        SchedDay.WED to 2,
        SchedDay.THUR to 3,
        SchedDay.FRI to 4,
        SchedDay.SAT to 5,
        SchedDay.SUN to 6,
    )

    /**
     * Bit position of the (1-based) anchor month in the yearly patterns' daysOfWeek field;
     * months occupy the bits above the weekday bits.
     */
    private fun yearlyMonthBit(month: Int): Int = 6 + month

    private sealed class RuleOrSkip {
        data class Rule(val pattern: Int, val mask: Int, val interval: Int, val ordinal: Int) : RuleOrSkip()
        data class Skip(val reason: String) : RuleOrSkip()
    }

    private fun weekdayMask(elem: SchedElement): Int {
        var mask = 0
        for (d in elem.schedDays) {
            SCHED_DAY_TO_BIT[d]?.let { mask = mask or (1 shl it) }
        }
        return mask
    }

    private fun datesMask(monthDays: Collection<Int>): Int {
        // Day-of-month n sets bit n-1; days outside 1..31 are ignored.
        var mask = 0
        for (d in monthDays) {
            if (d in 1..31) mask = mask or (1 shl (d - 1))
        }
        return mask
    }

    /**
     * Resolve the recurrence rule for an element, or return a skip reason for data shapes that
     * have no single Aliro recurrence rule. The caller maps `Skip` to
     * [AliroScheduleResult.Skipped].
     */
    private fun recurrenceRuleFor(elem: SchedElement): RuleOrSkip {
        val freq = elem.calendarCycle?.freq
        val interval = elem.calendarCycle?.interval?.coerceAtLeast(1) ?: 1
        val monthDays = elem.monthDays ?: emptySet<Int>()

        return when (freq) {
            null, SchedFreq.WEEKLY -> {
                val mask = weekdayMask(elem)
                if (mask == 0) return RuleOrSkip.Skip("WEEKLY with no recognized weekday in schedDays")
                RuleOrSkip.Rule(PATTERN_WEEKLY, mask, interval, 0)
            }

            SchedFreq.MONTHLY -> {
                val ordinal = elem.calendarCycle?.ordinal
                when {
                    ordinal != null -> {
                        val mask = weekdayMask(elem)
                        if (mask == 0) return RuleOrSkip.Skip("MONTHLY ordinal with no weekday in schedDays")
                        RuleOrSkip.Rule(PATTERN_MONTHLY_BY_WEEKDAY, mask, interval, ordinal)
                    }
                    monthDays.isNotEmpty() -> {
                        // MONTHLY-by-date translations:
                        //   - Positive monthDays: MonthlyByDate, daysOfWeek bitmask.
                        //   - Single negative monthDay (e.g. -1): MonthlyByDate with an empty
                        //     bitmask and the negative day as ordinal.
                        //   - Multi-value-or-mixed: skip — never silently drop days.
                        val positives = monthDays.filter { it in 1..31 }
                        val negatives = monthDays.filter { it in -31..-1 }
                        when {
                            negatives.isEmpty() && positives.isNotEmpty() -> {
                                RuleOrSkip.Rule(PATTERN_MONTHLY_BY_DATE, datesMask(positives), interval, 0)
                            }
                            positives.isEmpty() && negatives.size == 1 -> {
                                RuleOrSkip.Rule(PATTERN_MONTHLY_BY_DATE, 0, interval, negatives.first())
                            }
                            else -> RuleOrSkip.Skip(
                                "MONTHLY monthDays mixing positive and negative (or multiple negative) " +
                                    "needs multiple Aliro Schedules",
                            )
                        }
                    }
                    else -> {
                        // No ordinal, no monthDays — encode the schedDays as a weekly pattern,
                        // which counts its interval in weeks, so only a one-month interval fits.
                        val mask = weekdayMask(elem)
                        if (mask == 0) return RuleOrSkip.Skip("MONTHLY with no ordinal, monthDays, or weekday")
                        if (interval > 1) return RuleOrSkip.Skip("MONTHLY every $interval months by weekday needs an ordinal")
                        RuleOrSkip.Rule(PATTERN_WEEKLY, mask, interval, 0)
                    }
                }
            }

            else -> {
                val anchorMonth = elem.calendarCycle?.month
                    ?: return RuleOrSkip.Skip("YEARLY requires an anchor month")
                val monthBit = 1 shl yearlyMonthBit(anchorMonth)
                val ordinal = elem.calendarCycle?.ordinal
                when {
                    ordinal != null -> {
                        val mask = weekdayMask(elem)
                        if (mask == 0) return RuleOrSkip.Skip("YEARLY ordinal with no weekday in schedDays")
                        // Anchor-month bit + weekday bits + ordinal.
                        RuleOrSkip.Rule(PATTERN_YEARLY_BY_WEEKDAY, mask or monthBit, interval, ordinal)
                    }
                    monthDays.size == 1 -> {
                        val day = monthDays.first()
                        if (day !in -31..-1 && day !in 1..31) {
                            return RuleOrSkip.Skip("YEARLY monthDay out of range: $day")
                        }
                        RuleOrSkip.Rule(PATTERN_YEARLY_BY_DATE, monthBit, interval, day)
                    }
                    monthDays.size > 1 -> RuleOrSkip.Skip(
                        "YEARLY with multiple monthDays needs multiple Aliro Schedules " +
                            "(YearlyByDate ordinal is a single day)",
                    )
                    else -> RuleOrSkip.Skip("YEARLY requires an ordinal weekday or a monthDay")
                }
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun encode(
        elem: SchedElement,
        validFromDate: Date? = null,
        validThroughDate: Date? = null,
    ): AliroScheduleResult {
        // An enabled customCycle has no Aliro equivalent.
        if (elem.customCycle?.enabled == true) {
            return AliroScheduleResult.Skipped("customCycle is not representable in Aliro")
        }

        // Without a calendar cycle the element needs weekdays to recur on.
        val hasCalendarCycle = elem.calendarCycle?.freq != null
        if (!hasCalendarCycle && elem.schedDays.isEmpty()) {
            return AliroScheduleResult.Skipped(
                if (elem.isHolidays) "holiday-only SchedElement (Aliro has no holiday concept)"
                else "empty schedDays",
            )
        }

        val start = elem.start ?: return AliroScheduleResult.Skipped("no start time-of-day")
        val stop = elem.stop  ?: return AliroScheduleResult.Skipped("no stop time-of-day")
        val startLT: LocalTime = start.toLocalTime()
        val stopLT: LocalTime = stop.toLocalTime()

        // Window length in seconds; plusDays extends the stop time onto a later day.
        var durationSec = stopLT.toSecondOfDay() - startLT.toSecondOfDay()
        durationSec += elem.plusDays * SECONDS_PER_DAY
        if (durationSec <= 0) {
            return AliroScheduleResult.Skipped(
                "non-positive duration window: stop=$stopLT, start=$startLT, plusDays=${elem.plusDays}",
            )
        }

        return when (val r = recurrenceRuleFor(elem)) {
            is RuleOrSkip.Skip -> AliroScheduleResult.Skipped(r.reason)
            is RuleOrSkip.Rule -> {
                val anchorDate = validFromDate?.toLocalDate() ?: ANCHOR_MONDAY
                val startDateTime: LocalDateTime = anchorDate.atTime(startLT)
                val startEpochSec = startDateTime.toEpochSecond(ZoneOffset.UTC)

                val ruleArr = CBORObject.NewArray()
                ruleArr.Add(CBORObject.FromObject(durationSec))         // duration (seconds)
                ruleArr.Add(CBORObject.FromObject(r.mask))              // daysOfWeek
                ruleArr.Add(CBORObject.FromObject(r.pattern))           // pattern
                ruleArr.Add(CBORObject.FromObject(r.interval))          // interval
                ruleArr.Add(CBORObject.FromObject(r.ordinal))           // ordinal (pos or neg)

                val m = CBORObject.NewMap()
                m.set(CBORObject.FromObject(SCHEDULE_KEY_START_PERIOD), CBORObject.FromObject(startEpochSec))
                m.set(CBORObject.FromObject(SCHEDULE_KEY_RECURRENCE_RULE), ruleArr)
                m.set(CBORObject.FromObject(SCHEDULE_KEY_FLAGS), CBORObject.FromObject(SCHEDULE_FLAGS_LOCAL_TIME))
                if (validThroughDate != null) {
                    val endEpochSec = validThroughDate.toLocalDate()
                        .plusDays(1)
                        .atStartOfDay()
                        .toEpochSecond(ZoneOffset.UTC)
                    m.set(CBORObject.FromObject(SCHEDULE_KEY_END_PERIOD), CBORObject.FromObject(endEpochSec))
                }

                AliroScheduleResult.Translated(m)
            }
        }
    }
}
