// Stand-in for the host platform's enum of the same name.
package z9.om.sched;

public enum SchedFreq {
    WEEKLY,
    MONTHLY,
    YEARLY
}
