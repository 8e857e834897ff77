// Stand-in for the host platform's class of the same name: a door's persisted state.
package z9.drivers.access;

import java.math.BigInteger;

import z9.om.evt.EvtCredRef;

public class SerializableDoorPersistentState {
    public BigInteger storageLockerOccupiedByCredNum;
    public Integer storageLockerOccupiedByFacilityCode;
    public EvtCredRef storageLockerOccupiedBy;
}
