// Stand-in for the host platform's class of the same name: a presentation's outcome.
package z9.platform;

import z9.drivers.access.RemoteDoorAccessTransactionProcessor;
import z9.drivers.access.dataformat.BitBuffer;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;

public class PresentCredProcessorResult {
    public final boolean success;
    public final String failureReason;
    public final EvtCredRef evtCredRef;
    public final EvtCredHolderRef evtCredHolderRef;
    public final BitBuffer bitBuffer;
    public RemoteDoorAccessTransactionProcessor doorAccessTransactionProcessor;

    public PresentCredProcessorResult(boolean success, String failureReason) {
        this(success, failureReason, null, null, null);
    }

    public PresentCredProcessorResult(EvtCredRef evtCredRef, EvtCredHolderRef evtCredHolderRef, BitBuffer bitBuffer) {
        this(true, null, evtCredRef, evtCredHolderRef, bitBuffer);
    }

    private PresentCredProcessorResult(boolean success, String failureReason, EvtCredRef evtCredRef,
                                       EvtCredHolderRef evtCredHolderRef, BitBuffer bitBuffer) {
        this.success = success;
        this.failureReason = failureReason;
        this.evtCredRef = evtCredRef;
        this.evtCredHolderRef = evtCredHolderRef;
        this.bitBuffer = bitBuffer;
    }
}
