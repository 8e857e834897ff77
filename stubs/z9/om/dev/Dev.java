// Stand-in for the host platform's class of the same name: a device in the logical tree.
package z9.om.dev;

import z9.om.Account;

public class Dev {
    public Integer unid;
    public DevType devType;
    public DevUse devUse;
    public Account account;
    public Dev logicalParent;

    public DevType getDevType() {
        return devType;
    }

    public Dev getLogicalParent() {
        return logicalParent;
    }

    @Override
    public String toString() {
        return devType + ":" + unid;
    }
}
