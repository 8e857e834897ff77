// Stand-in for the host platform's class of the same name: a door privilege and its elements.
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.List;

public class DoorAccessPriv extends Priv {
    public DoorAccessModifiers doorAccessModifiers;
    public final List<DoorAccessPrivElement> elements = new ArrayList<>();

    public DoorAccessPriv() {
        privType = PrivType.DOOR;
    }
}
