// Stand-in for the host platform's class of the same name.
package z9.om.cred.datalayout;

public class DataLayout {
    public Integer unid;
}
