// Stand-in for the host platform's class of the same name: the transactions of one door access.
// The flags of the two conversions are ignored by this stand-in.
package z9.drivers.access;

import java.util.ArrayList;
import java.util.List;

public class DoorAccessTransactionSequence {
    public final List<DoorAccessTransaction> list = new ArrayList<>();

    public SerializableDoorAccessTransactionSequence toSerializableDoorAccessTransactionSequence(boolean flag) {
        SerializableDoorAccessTransactionSequence out = new SerializableDoorAccessTransactionSequence();
        for (DoorAccessTransaction t : list) {
            SerializableDoorAccessTransaction copy = new SerializableDoorAccessTransaction();
            copy.copyFrom(t);
            out.list.add(copy);
        }
        return out;
    }

    /** Writes the copy's fields back into this sequence's transactions. */
    public void applySerializableDoorAccessTransactionSequence(SerializableDoorAccessTransactionSequence s, boolean flag) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).copyFrom(s.list.get(i));
        }
    }
}
