// Stand-in for the host platform's class of the same name: a schedule, its elements and its validity dates.
package z9.om.sched;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class Sched {
    public Date validFromDate;
    public Date validThroughDate;
    public final List<SchedElement> elements = new ArrayList<>();
}
