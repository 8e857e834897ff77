// Stand-in for the host platform's class of the same name: one transaction of a door access.
package z9.drivers.access;

import java.util.List;

import org.joda.time.DateTime;

import z9.om.ThreatLvl;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtLocRef;

public class DoorAccessTransaction {
    public enum State { GRANT, DENY }

    public State state;
    public EvtCredRef evtCredRef;
    public List<AccessDeniedReason> accessDeniedReasons;
    public DoorAccessModifiers doorAccessModifiers;
    public EvtDevRef evtDevRef;
    public EvtDevRef evtControlledAreaRef;
    public EvtDevRef evtControllerRef;
    public EvtLocRef evtLocRef;
    public DataLayoutRef dataLayoutRef;
    public DateTime dateTime;
    public DoorMode doorMode;
    public Boolean privacy;
    public ThreatLvl threatLvl;
    public ConfigState controlledAreaAccessControlConfigState;

    void copyFrom(DoorAccessTransaction o) {
        state = o.state;
        evtCredRef = o.evtCredRef;
        accessDeniedReasons = o.accessDeniedReasons;
        doorAccessModifiers = o.doorAccessModifiers;
        evtDevRef = o.evtDevRef;
        evtControlledAreaRef = o.evtControlledAreaRef;
        evtControllerRef = o.evtControllerRef;
        evtLocRef = o.evtLocRef;
        dataLayoutRef = o.dataLayoutRef;
        dateTime = o.dateTime;
        doorMode = o.doorMode;
        privacy = o.privacy;
        threatLvl = o.threatLvl;
        controlledAreaAccessControlConfigState = o.controlledAreaAccessControlConfigState;
    }
}
