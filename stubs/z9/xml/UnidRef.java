// Stand-in for the host platform's references to objects by unid: keeps the unid and prints it.
package z9.xml;

public abstract class UnidRef {
    public final Integer unid;
    private final String kind;

    protected UnidRef(String kind, Integer unid) {
        this.kind = kind;
        this.unid = unid;
    }

    @Override
    public String toString() {
        return kind + ":" + unid;
    }
}
