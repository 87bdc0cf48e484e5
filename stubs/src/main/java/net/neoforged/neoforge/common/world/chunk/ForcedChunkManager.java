// Stand-in for NeoForge's ForcedChunkManager: mod-forced chunk tickets. Plain: no mod forces chunks here, so nothing to reactivate.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.TicketStorage;

public final class ForcedChunkManager {
    private ForcedChunkManager() {}

    public static void activateAllDeactivatedTickets(ServerLevel level, TicketStorage tickets) {}
}
