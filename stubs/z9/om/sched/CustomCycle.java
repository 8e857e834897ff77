// Stand-in for the host platform's class of the same name.
package z9.om.sched;

public class CustomCycle {
    public boolean enabled;
}
