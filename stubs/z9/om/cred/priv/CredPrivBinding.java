// Stand-in for the host platform's class of the same name: a privilege bound to a cred.
package z9.om.cred.priv;

import z9.om.cred.Cred;

public class CredPrivBinding extends PrivBinding {
    public Cred cred;
}
