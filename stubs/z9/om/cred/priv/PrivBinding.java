// Stand-in for the host platform's class of the same name: binds a privilege, or a device directly,
// with optional modifiers and schedule restriction.
package z9.om.cred.priv;

import z9.om.dev.Dev;
import z9.om.sched.SchedRestriction;

public class PrivBinding {
    public Integer unid;
    public Priv priv;
    public Dev devAsDoorAccessPriv;
    public SchedRestriction schedRestriction;
    public DoorAccessModifiers doorAccessModifiers;
}
