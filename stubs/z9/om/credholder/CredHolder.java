// Stand-in for the host platform's class of the same name: the person who holds creds.
package z9.om.credholder;

import java.util.LinkedHashSet;
import java.util.Set;

import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.cred.priv.PrivExclusion;

public class CredHolder {
    public Integer unid;
    public DoorAccessModifiers doorAccessModifiers;
    public final Set<CredHolderPrivBinding> privBindings = new LinkedHashSet<>();
    public final Set<PrivExclusion> privExclusions = new LinkedHashSet<>();
}
