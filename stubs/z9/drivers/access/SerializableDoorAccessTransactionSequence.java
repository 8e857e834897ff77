// Stand-in for the host platform's class of the same name.
package z9.drivers.access;

import java.util.ArrayList;
import java.util.List;

public class SerializableDoorAccessTransactionSequence {
    public final List<SerializableDoorAccessTransaction> list = new ArrayList<>();
}
