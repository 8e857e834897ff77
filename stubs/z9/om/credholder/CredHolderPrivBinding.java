// Stand-in for the host platform's class of the same name: a privilege bound to a cred holder.
package z9.om.credholder;

import z9.om.cred.priv.PrivBinding;

public class CredHolderPrivBinding extends PrivBinding {
    public CredHolder credHolder;
}
