// Stand-in for the host platform's class of the same name: excludes a privilege, or a device, from a cred.
package z9.om.cred.priv;

import z9.om.dev.Dev;

public class PrivExclusion {
    public Priv priv;
    public Dev devAsDoorAccessPriv;
}
