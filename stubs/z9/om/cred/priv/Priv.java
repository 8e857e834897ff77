// Stand-in for the host platform's class of the same name.
package z9.om.cred.priv;

public class Priv {
    public Integer unid;
    public PrivType privType;
}
