/*
 * Keeps at most one chunk-loading lease per player so that a link book's destination chunks are
 * sent to that player for previewing. open throttles requests, checks that the book is still in
 * the claimed source, then either extends a matching lease or resolves a fresh destination and
 * adds a radius-8 chunk loader. tick runs every 20 ticks and closes expired leases, leases whose
 * dimension is gone, and leases whose source no longer validates; logout and stop clear the store.
 * close is the single place that removes a loader from the portal API.
 */
package net.priredor.rivencraft.compat;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.AgeCatalogSync;
import net.priredor.rivencraft.age.PortAgeTravel;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PortLinkDestinations;
import net.priredor.rivencraft.network.BookPreviewPayload;
import net.priredor.rivencraft.network.RequestBookPreviewPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;

/** Short-lived, session-owned server chunk lease for a player's current destination preview. */
final class ImmersivePreviewChunks {
    /**
     * expires is a server tick count; source is the request kept for revalidation.
     */
    private record Lease(UUID session, ChunkLoader loader, LinkBookTarget destination,
                         RequestBookPreviewPayload source,
                         long expires) {}

    /**
     * Keyed by object identity, so each entry belongs to one ServerPlayer object; logout removes
     * the player's entries from both maps.
     */
    private static final Map<ServerPlayer, Lease> LEASES = new IdentityHashMap<>();
    private static final Map<ServerPlayer, Long> REQUESTS = new IdentityHashMap<>();
    /**
     * 600 ticks, or 30 seconds at 20 ticks per second.
     */
    private static final int LIFETIME = 600;

    static void open(ServerPlayer player, RequestBookPreviewPayload request) {
        long now = player.level().getServer().getTickCount();
        // Requests within 10 ticks of the last accepted one are ignored; the default of -100 lets
        // a first request through. After an accept at tick 500, a request at 505 is dropped and
        // one at 510 is accepted.
        if (now - REQUESTS.getOrDefault(player, -100L) < 10) return;
        REQUESTS.put(player, now);
        ItemStack book = validated(player, request);
        // A source that no longer validates also ends any existing lease.
        if (book.isEmpty()) {
            close(player);
            return;
        }
        Lease previous = LEASES.get(player);
        // Same session and identical source fields: renew the expiry and resend the cached
        // destination without resolving it again.
        if (previous != null && previous.session().equals(request.session())
                && previous.source().offhand() == request.offhand()
                && previous.source().fromStand() == request.fromStand()
                && Objects.equals(previous.source().droppedBook(), request.droppedBook())
                && previous.source().sourceDimension().equals(request.sourceDimension())
                && previous.source().standPos().equals(request.standPos())
                && ItemStack.matches(previous.source().book(), request.book())) {
            LEASES.put(player, new Lease(previous.session(), previous.loader(),
                    previous.destination(), request, now + LIFETIME));
            PacketDistributor.sendToPlayer(player,
                    new BookPreviewPayload(request.session(), previous.destination()));
            return;
        }
        // The old lease is closed before resolving, so any early return below leaves the player
        // with no lease.
        close(player);
        LinkBookTarget target = book.get(Rivencraft.LINK_BOOK_TARGET.get());
        LinkProperties properties = book.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        var server = player.level().getServer();
        if (book.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
            var id = book.get(Rivencraft.AGE_BOOK_ID.get());
            ServerLevel level = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            // No preview until the age level exists and the catalog is ready for this player.
            if (level == null || !AgeCatalogSync.ready(player, id)) return;
            BlockPos landing = PortAgeTravel.resolveLanding(level, player, properties.forDescriptiveBook());
            if (landing == null) return;
            // The landing is centred on its block and uses the player's current facing.
            target = new LinkBookTarget(id, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        } else if (book.is(Rivencraft.LINKING_BOOK.get()) && target != null) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, target.dimension()));
            if (level == null || !AgeCatalogSync.ready(player, target.dimension())) return;
            // A linking book's stored target is resolved relative to the player's current position
            // and the book's properties.
            target = PortLinkDestinations.resolve(player.level(), level, player.blockPosition(), target, properties);
        } else {
            // Other books, or linking books without a stored target, get no preview.
            return;
        }
        if (!target.valid()) return;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, target.dimension()));
        BlockPos center = BlockPos.containing(target.x(), target.y(), target.z());
        // A centre outside build height or the world border gets no loader.
        if (level == null || !level.isInWorldBounds(center) || !level.getWorldBorder().isWithinBounds(center)) return;
        close(player);
        // Block coordinates are shifted by 4 to get the chunk position; 8 is the loader radius.
        ChunkLoader loader = new ChunkLoader(level.dimension(), center.getX() >> 4, center.getZ() >> 4, 8);
        PortalAPI.addChunkLoaderForPlayer(player, loader);
        LEASES.put(player, new Lease(request.session(), loader, target, request, now + LIFETIME));
        // Pushes tracking now, so chunks start sending without waiting for the next tracking pass.
        ImmPtlChunkTracking.immediatelyUpdateForPlayer(player);
        PacketDistributor.sendToPlayer(player, new BookPreviewPayload(request.session(), target));
    }

    /** A chunk lease is honoured only while the same authored book remains in its server-owned source. */
    private static net.minecraft.world.item.ItemStack validated(
            ServerPlayer player, RequestBookPreviewPayload request) {
        // The player must be alive and still in the dimension the request names.
        if (!player.level().dimension().identifier().equals(request.sourceDimension()) || !player.isAlive())
            return net.minecraft.world.item.ItemStack.EMPTY;
        // A dropped-book request is checked against that entity only, even if the stand or hand
        // also holds a book.
        if (request.droppedBook() != null) {
            var entity = player.level().getEntity(request.droppedBook());
            if (entity instanceof DroppedBookEntity dropped) {
                DroppedBookEntity validated = DroppedBookEntity.validated(player, dropped.getId(),
                        request.droppedBook(), request.book());
                // Returns the entity's current item when it validates.
                return validated == null ? net.minecraft.world.item.ItemStack.EMPTY : validated.getItem();
            }
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (request.fromStand()) return net.priredor.rivencraft.network.PortBookNetworking
                .validatedStandBook(player, new net.priredor.rivencraft.network.UseBookStandPayload(
                        request.sourceDimension(), request.standPos(), request.book()));
        var held = player.getItemInHand(request.offhand()
                ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND);
        // The held stack must match the requested book exactly, and the live held stack is
        // returned.
        return net.minecraft.world.item.ItemStack.matches(held, request.book())
                ? held : net.minecraft.world.item.ItemStack.EMPTY;
    }

    static void release(ServerPlayer player, UUID session) {
        var lease = LEASES.get(player);
        // A release carrying another session is ignored, so a stale release cannot close a newer
        // lease.
        if (lease != null && lease.session().equals(session)) close(player);
    }

    static void close(ServerPlayer player) {
        var lease = LEASES.remove(player);
        if (lease != null) PortalAPI.removeChunkLoaderForPlayer(player, lease.loader());
    }

    static void tick(MinecraftServer server) {
        // Expiry is checked only every 20 ticks, so a lease can outlast expires by up to 19 ticks.
        if (server.getTickCount() % 20 != 0) return;
        // Keys are copied because close removes entries during the loop.
        for (ServerPlayer player : List.copyOf(LEASES.keySet())) {
            var lease = LEASES.get(player);
            // Revalidates using the request stored in the lease.
            if (server.getTickCount() >= lease.expires()
                    || server.getLevel(lease.loader().dimension()) == null
                    || validated(player, lease.source()).isEmpty())
                close(player);
        }
    }

    static void logout(ServerPlayer player) {
        close(player);
        // Also forgets the request throttle for this player.
        REQUESTS.remove(player);
    }

    static void stop() {
        for (ServerPlayer player : List.copyOf(LEASES.keySet())) close(player);
        // Clears throttle records after every lease has been closed.
        REQUESTS.clear();
    }

    private ImmersivePreviewChunks() {
    }
}
