// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the receiving side (player, listener, reply).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on this side: the sender on the server, the local player on the client. */
    Player player();

    /** The packet listener of the receiving connection (e.g. the client's ClientPacketListener). */
    Object listener();

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
