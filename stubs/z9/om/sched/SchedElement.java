// Stand-in for the host platform's class of the same name: a time-of-day window and the days it recurs on.
package z9.om.sched;

import java.sql.Time;
import java.util.EnumSet;
import java.util.Set;

public class SchedElement {
    public Integer unid;
    public CustomCycle customCycle;
    public CalendarCycle calendarCycle;
    public Set<Integer> monthDays;
    public Set<SchedDay> schedDays = EnumSet.noneOf(SchedDay.class);
    public boolean holidays;
    public Time start;
    public Time stop;
    public int plusDays;

    public boolean isHolidays() {
        return holidays;
    }
}
