package net.priredor.rivencraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

import qouteall.imm_ptl.core.ClientWorldLoader;

public final class ImmersivePredictionAcks {
    private ImmersivePredictionAcks() {}

    /**
     * Returns false once Immersive Portals' client worlds are initialized; otherwise acknowledges
     * the block change on the given level, if any, and returns true.
     */
    public static boolean handleDuringWorldReset(final ClientLevel packetLevel, final int sequence) {
        if (ClientWorldLoader.getIsInitialized()) return false;
        // With no level the acknowledgement is skipped, but the caller still treats the packet as
        // handled.
        if (packetLevel != null) packetLevel.handleBlockChangedAck(sequence);
        return true;
    }
}
