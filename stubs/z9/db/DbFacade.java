// Stand-in for the host platform's database facade, over the in-memory object graph and a Hibernate session.
package z9.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.Session;

import z9.om.cred.Cred;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.cred.priv.PrivBinding;
import z9.om.cred.priv.PrivExclusion;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Door;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtLocRef;
import z9.om.sched.Sched;
import z9.om.sched.SchedElement;

public class DbFacade {
    /** The cred's own priv bindings and its holder's. */
    public static Set<PrivBinding> getPrivBindings(Cred cred) {
        Set<PrivBinding> out = new LinkedHashSet<>(cred.privBindings);
        if (cred.credHolder != null) out.addAll(cred.credHolder.privBindings);
        return out;
    }

    /** The cred's own priv exclusions and its holder's. */
    public static Set<PrivExclusion> getPrivExclusions(Cred cred) {
        Set<PrivExclusion> out = new LinkedHashSet<>(cred.privExclusions);
        if (cred.credHolder != null) out.addAll(cred.credHolder.privExclusions);
        return out;
    }

    public static List<DoorAccessPrivElement> getSortedElements(DoorAccessPriv priv) {
        return sortedByUnid(priv.elements, e -> e.unid);
    }

    public static List<SchedElement> getSortedElements(Sched sched) {
        return sortedByUnid(sched.elements, e -> e.unid);
    }

    public static ControlledArea getControlledArea(Door door) {
        return (ControlledArea) logicalAncestor(door, DevType.CONTROLLED_AREA);
    }

    public static Dev getControllerAncestor_NonSub(Dev dev) {
        return logicalAncestor(dev, DevType.CONTROLLER);
    }

    public static EvtDevRef buildEvtDevRef(Dev dev) {
        return dev == null ? null : new EvtDevRef(dev);
    }

    public static EvtLocRef buildEvtLocRef(Door door) {
        return new EvtLocRef(door);
    }

    public EncryptionKey loadEncryptionKey(Session session, EncryptionKeyRef ref) {
        return session.createQuery("from EncryptionKey where keyIdentifier = :keyIdentifier", EncryptionKey.class)
            .setParameter("keyIdentifier", ref.keyIdentifier)
            .uniqueResult();
    }

    private static Dev logicalAncestor(Dev dev, DevType devType) {
        Dev cursor = dev.logicalParent;
        while (cursor != null && cursor.devType != devType) cursor = cursor.logicalParent;
        return cursor;
    }

    private static <T> List<T> sortedByUnid(Collection<T> items, Function<T, Integer> unid) {
        List<T> out = new ArrayList<>(items);
        out.sort(Comparator.comparing(unid, Comparator.nullsLast(Comparator.naturalOrder())));
        return out;
    }
}
