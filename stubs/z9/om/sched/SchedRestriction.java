// Stand-in for the host platform's class of the same name: a schedule that restricts a grant, or, inverted, denies it.
package z9.om.sched;

public class SchedRestriction {
    public Sched sched;
    public boolean invert;
}
