// Stand-in for the host platform's class of the same name.
package z9.xml;

import z9.om.Account;

public class AccountRef extends UnidRef {
    public AccountRef(Account o) {
        super("Account", o.unid);
    }
}
