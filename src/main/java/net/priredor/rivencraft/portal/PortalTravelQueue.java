/*
 * Defers portal travel to the end of a later server tick. Enqueue stores a snapshot of the source
 * level, portal, receptacle and a one-item copy of the book. Each post-tick removes the entries
 * that are due, rechecks that the entity, portal, receptacle, book and portal cell still match,
 * and only then calls the book travel. Server stop drops all pending travel and cooldowns.
 */
package net.priredor.rivencraft.portal;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "rivencraft")
public final class PortalTravelQueue {
    private record Pending(ServerLevel source,
                           BlockPos portal,
                           BlockPos receptacle,
                           ItemStack book,
                           long tick) {
    }

    /**
     * Keys are compared by reference, so each entity object holds at most one pending travel.
     */
    private static final Map<Entity, Pending> PENDING = new IdentityHashMap<>();

    private PortalTravelQueue() {
    }

    public static void enqueue(Entity entity, ServerLevel source, BlockPos portal, BlockPos receptacle, ItemStack book, long now) {
        // putIfAbsent keeps the first request until it is processed and ignores repeats. The
        // one-count copy and immutable positions mean later changes to the caller's stack or
        // mutable positions cannot alter the snapshot.
        PENDING.putIfAbsent(entity, new Pending(source, portal.immutable(), receptacle.immutable(), book.copyWithCount(1), now));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<Map.Entry<Entity, Pending>> ready = new ArrayList<>();
        Iterator<Map.Entry<Entity, Pending>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Entity, Pending> entry = iterator.next();
            // An entry enqueued at tick 500 waits until a post-tick where the count is 501 or
            // more, so travel never happens in the same tick.
            if (server.getTickCount() <= entry.getValue().tick()) {
                continue;
            }
            // Due entries are collected and removed first, so the travel calls below run while the
            // map is no longer being iterated.
            ready.add(Map.entry(entry.getKey(), entry.getValue()));
            iterator.remove();
        }

        for (var entry : ready) {
            Entity entity = entry.getKey();
            Pending pending = entry.getValue();
            // A failed check drops the entry silently. It fails when the entity is gone or in
            // another level, or when a player is no longer the instance the player list holds for
            // that UUID. It also fails when either chunk is unloaded, the portal now points at
            // another receptacle, the held book differs in item or components, or the cell is not
            // VALID.
            if (entity.isRemoved()
                    || !entity.isAlive()
                    || entity.level() != pending.source()
                    || entity instanceof ServerPlayer player
                    && server.getPlayerList().getPlayer(player.getUUID()) != player
                    || !pending.source().hasChunkAt(pending.portal())
                    || !pending.source().hasChunkAt(pending.receptacle())
                    || !(pending.source().getBlockEntity(pending.portal()) instanceof CrystalPortalBlockEntity portal)
                    || !pending.receptacle().equals(portal.receptacle())
                    || !(pending.source().getBlockEntity(pending.receptacle()) instanceof BookReceptacleBlockEntity holder)
                    || !ItemStack.isSameItemSameComponents(holder.getBook(), pending.book())
                    || CrystalPortalNetwork.cellStatus(pending.source(), pending.portal(), pending.receptacle())
                    != CrystalPortalNetwork.CellStatus.VALID) {
                continue;
            }
            PortalBookTravel.travel(entity, pending.source(), pending.book());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PENDING.clear();
        PortalTravelCooldown.clear();
    }
}
