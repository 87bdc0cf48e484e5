package net.priredor.rivencraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

import qouteall.imm_ptl.core.ClientWorldLoader;

public final class RebornPredictionAcks {
    private RebornPredictionAcks() {
    }

    // While the client world loader is not initialized, acknowledges the block change on the given level
    // and reports it as handled.
    public static boolean handleDuringWorldReset(final ClientLevel packetLevel, final int sequence) {
        // Once the loader is initialized, false leaves the ack to normal handling.
        if (ClientWorldLoader.getIsInitialized()) {
            return false;
        }

        // A null level still yields true.
        if (packetLevel != null) {
            packetLevel.handleBlockChangedAck(sequence);
        }
        return true;
    }
}
