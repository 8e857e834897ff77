// Stand-in for the host platform's interface of the same name: decides a door access for the host's
// door driver. Each method returns true when it handled the input.
package z9.drivers.access;

import org.joda.time.DateTime;

import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedReadFields_Tuple;
import z9.om.ThreatLvl;
import z9.om.cred.CredPresentation;
import z9.om.cred.bio.BioFormat;
import z9.om.cred.bio.BioTechnology;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.state.ConfigState;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;

public interface RemoteDoorAccessTransactionProcessor {
    boolean processCredRead(int timeout, DoorAccessTransactionSequence s, BitBuffer bb, DecodedReadFields_Tuple fieldsTuple,
        DataLayout dataLayout, CredPresentation credPresentation, Door door, DoorMode doorMode,
        SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
        ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);

    boolean processBioVerified(int timeout, DoorAccessTransactionSequence s, String idNum, Integer credUnid, boolean verified,
        Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy,
        ThreatLvl threatLvl, ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);

    boolean processBioRead(int timeout, DoorAccessTransactionSequence s, BioTechnology bioTechnology, BioFormat bioFormat,
        byte[] bytes, Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy,
        ThreatLvl threatLvl, ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);

    boolean processUserIdRead(int timeout, DoorAccessTransactionSequence s, String idNum, Door door, DoorMode doorMode,
        SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
        ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);

    boolean processKey(int timeout, DoorAccessTransactionSequence s, char key, Door door, DoorMode doorMode,
        SerializableDoorPersistentState doorPersistentState, Boolean privacy, ThreatLvl threatLvl,
        ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);

    boolean processCardReadUnknownFormat(int timeout, DoorAccessTransactionSequence s, BitBuffer bb, CredReader credReader,
        Door door, DoorMode doorMode, SerializableDoorPersistentState doorPersistentState, Boolean privacy,
        ThreatLvl threatLvl, ConfigState controlledAreaAccessControlConfigState, DateTime dateTime);
}
