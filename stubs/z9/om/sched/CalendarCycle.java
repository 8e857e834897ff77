// Stand-in for the host platform's class of the same name.
package z9.om.sched;

public class CalendarCycle {
    public SchedFreq freq;
    public Integer interval;
    public Integer ordinal;
    public Integer month;
}
