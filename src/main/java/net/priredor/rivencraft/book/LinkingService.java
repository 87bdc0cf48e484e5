/*
 * Moves players and other entities to a LinkTarget. Each travel path resolves the destination
 * level, then applies the intra-linking rules, then picks a landing origin, which is the target or
 * a spawn-relative offset. It then searches nearby for a spot where feet and head are passable,
 * optionally also requiring a sturdy floor. After that it records velocity, disarms if asked,
 * teleports, optionally places a cloud platform, sets the outgoing velocity and clears fall
 * distance. Outcomes are returned as LinkResult values, and the Immersive Portals teleport is used
 * when that mod is loaded.
 */
package net.priredor.rivencraft.book;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.ImmersivePortalsChunkLoaders;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.portal.PortalTravelCooldown;
import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class LinkingService {
    /**
     * The local search box spans 9 by 5 by 9, or 405 positions around the origin, tried nearest
     * first.
     */
    private static final int HORIZONTAL_SEARCH_RADIUS = 4;
    private static final int VERTICAL_SEARCH_RADIUS = 2;
    /**
     * Radius of the surface column search used for Age arrivals when the local footed search
     * box finds nothing.
     */
    private static final int AGE_ARRIVAL_SEARCH_RADIUS = 64;

    private LinkingService() {
    }

    public static LinkResult travel(ServerPlayer player, LinkTarget target) {
        // With NONE, a target in the player's current dimension returns INTRA_LINKING_REQUIRED.
        return travel(player, target, LinkProperties.NONE);
    }

    public static LinkResult travel(ServerPlayer player, LinkTarget target, LinkProperties properties) {
        // Non-footed, non-portal travel, which always teleports instantly.
        return travel(player, target, false, properties, false);
    }

    /**
     * Teleports the player who actually used a handheld book. The exact active stack is removed
     * first, then dropped at the original world position; on failure it is given back.
     */
    public static LinkResult travelHandheld(ServerPlayer player, InteractionHand hand, ItemStack activeBook,
                                            LinkTarget target, LinkProperties properties,
                                            boolean requiresFooting) {
        // Identity comparison: the hand must hold this very stack object, so an equal copy or a
        // swapped stack is refused.
        if (player.getItemInHand(hand) != activeBook || activeBook.isEmpty()) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        ServerLevel sourceLevel = player.serverLevel();
        Vec3 sourcePosition = player.position();
        // The hand is cleared before travel so the book does not travel with the player; the
        // finally block restores it unless it was dropped.
        player.setItemInHand(hand, ItemStack.EMPTY);
        boolean dropped = false;
        try {
            LinkResult result = requiresFooting
                    ? travelWithFooting(player, target, properties)
                    : travel(player, target, properties);
            if (result != LinkResult.SUCCESS) {
                return result;
            }
            // The book entity is created in the source level at the departure position, after the
            // player has already left.
            DroppedBookEntity book = new DroppedBookEntity(sourceLevel, sourcePosition, activeBook);
            dropped = sourceLevel.addFreshEntity(book);
            return result;
        } finally {
            // Reached on a non-success result, a failed spawn or an exception. The book goes back
            // to the hand if that is still empty, otherwise into the inventory, otherwise it is
            // dropped at the player's current position.
            if (!dropped) {
                if (player.getItemInHand(hand).isEmpty()) {
                    player.setItemInHand(hand, activeBook);
                } else if (!player.getInventory().add(activeBook)) {
                    player.drop(activeBook, false);
                }
            }
            // Sends the changed hand and inventory contents to the client on every path.
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Portal travel; the instant Immersive Portals teleport is used only when the destination
     * chunks are already loaded.
     */
    public static LinkResult travelPortal(ServerPlayer player, LinkTarget target, LinkProperties properties) {
        return travel(player, target, false, properties, true);
    }

    /**
     * Finds a safe arrival point without moving an entity. {@code requiresFooting} selects the
     * footed Age arrival search; otherwise only passable space is required.
     */
    public static Optional<Vec3> resolveDestination(ServerLevel level, BlockPos origin,
                                                    boolean requiresFooting) {
        // Footed searches can widen to the 64-block surface scan; non-footed searches stay within
        // the local box.
        return requiresFooting ? findFootedAgeDestination(level, origin)
                : findSafeDestination(level, origin, false);
    }

    /**
     * Player teleport used by Aged Books. The destination must not only be passable, but also
     * stand on a sturdy solid top face.
     */
    public static LinkResult travelWithFooting(ServerPlayer player, LinkTarget target) {
        return travelWithFooting(player, target, LinkProperties.NONE);
    }

    public static LinkResult travelWithFooting(ServerPlayer player, LinkTarget target,
                                               LinkProperties properties) {
        // Unlike the private travel method, this path never returns INTRA_LINKING_REQUIRED and
        // never generates a platform, and its teleport is always instant.
        ServerLevel destinationLevel = player.getServer().getLevel(target.location().dimension());
        if (destinationLevel == null) {
            return LinkResult.MISSING_DIMENSION;
        }
        if (properties.has(LinkProperties.INTRA_LINKING_ONLY)
                && destinationLevel != player.serverLevel()) {
            return LinkResult.INTRA_ONLY;
        }
        BlockPos origin = landingOrigin(player, destinationLevel, target, properties);
        Optional<Vec3> destination = resolveDestination(destinationLevel, origin, true);
        if (destination.isEmpty()) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        Vec3 position = destination.get();
        // Velocity is read before disarm and teleport, so the pre-link motion is what gets
        // rotated.
        Vec3 momentum = player.getDeltaMovement();
        if (properties.has(LinkProperties.DISARM)) {
            LinkDisarmService.disarm(player);
        }
        teleport(player, destinationLevel, position, target, true);
        applyMomentum(player, momentum, target, properties);
        player.resetFallDistance();
        return LinkResult.SUCCESS;
    }

    /**
     * Footed portal teleport for descriptive books; the instant teleport is used only when the
     * destination chunks are already loaded.
     */
    public static LinkResult travelDescriptivePortal(ServerPlayer player, LinkTarget target,
                                                     LinkProperties properties) {
        ServerLevel destinationLevel = player.getServer().getLevel(target.location().dimension());
        if (destinationLevel == null) {
            return LinkResult.MISSING_DIMENSION;
        }
        // Chunk readiness is checked around the stored target position, not the spawn-relative
        // landing origin. Like travelWithFooting, this path has no intra-linking-required check.
        boolean instant = destinationChunksLoaded(destinationLevel, target.location().pos());
        if (properties.has(LinkProperties.INTRA_LINKING_ONLY)
                && destinationLevel != player.serverLevel()) {
            return LinkResult.INTRA_ONLY;
        }
        Optional<Vec3> destination = resolveDestination(destinationLevel,
                landingOrigin(player, destinationLevel, target, properties), true);
        if (destination.isEmpty()) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        Vec3 momentum = player.getDeltaMovement();
        if (properties.has(LinkProperties.DISARM)) {
            LinkDisarmService.disarm(player);
        }
        teleport(player, destinationLevel, destination.get(), target, instant);
        applyMomentum(player, momentum, target, properties);
        player.resetFallDistance();
        return LinkResult.SUCCESS;
    }

    private static LinkResult travel(ServerPlayer player, LinkTarget target, boolean requiresFooting,
                                     LinkProperties properties, boolean portal) {
        ServerLevel destinationLevel = player.getServer().getLevel(target.location().dimension());
        if (destinationLevel == null) {
            return LinkResult.MISSING_DIMENSION;
        }
        if (properties.has(LinkProperties.INTRA_LINKING_ONLY)
                && destinationLevel != player.serverLevel()) {
            return LinkResult.INTRA_ONLY;
        }
        // Travel within the same dimension needs either intra-linking bit; INTRA_LINKING_ONLY
        // alone also satisfies it.
        if (destinationLevel == player.level()
                && !properties.has(LinkProperties.INTRA_LINKING)
                && !properties.has(LinkProperties.INTRA_LINKING_ONLY)) {
            return LinkResult.INTRA_LINKING_REQUIRED;
        }
        // Non-portal travel is always instant. Portal travel is instant only when the 3 by 3
        // chunks around the target are already loaded.
        boolean instant = !portal || destinationChunksLoaded(destinationLevel, target.location().pos());
        Optional<Vec3> destination = resolveDestination(destinationLevel,
                landingOrigin(player, destinationLevel, target, properties), requiresFooting);
        if (destination.isEmpty()) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        Vec3 position = destination.get();
        Vec3 momentum = player.getDeltaMovement();
        if (properties.has(LinkProperties.DISARM)) {
            LinkDisarmService.disarm(player);
        }
        teleport(player, destinationLevel, position, target, instant);
        // The platform is placed after the teleport, under the resolved arrival point rather than
        // the raw target.
        if (properties.has(LinkProperties.GENERATE_PLATFORM)) {
            generateArrivalPlatform(destinationLevel, position);
        }
        applyMomentum(player, momentum, target, properties);
        player.resetFallDistance();
        return LinkResult.SUCCESS;
    }

    /**
     * Entity generalization of Linking. Entities that may not travel under Disarm, or that
     * cannot change dimensions, are refused.
     */
    public static LinkResult travelEntityPortal(Entity entity, LinkTarget target, LinkProperties properties,
                                                boolean requiresFooting) {
        // An entity on a client-side level is reported as MISSING_DIMENSION.
        if (!(entity.level() instanceof ServerLevel source)) {
            return LinkResult.MISSING_DIMENSION;
        }
        ServerLevel destinationLevel = source.getServer().getLevel(target.location().dimension());
        if (destinationLevel == null) {
            return LinkResult.MISSING_DIMENSION;
        }
        if (properties.has(LinkProperties.INTRA_LINKING_ONLY) && destinationLevel != source) {
            return LinkResult.INTRA_ONLY;
        }
        if (destinationLevel == source
                && !properties.has(LinkProperties.INTRA_LINKING)
                && !properties.has(LinkProperties.INTRA_LINKING_ONLY)) {
            return LinkResult.INTRA_LINKING_REQUIRED;
        }
        // Disarm eligibility is checked before the dimension-change check, so refused entities get
        // DISARM_REJECTED.
        if (properties.has(LinkProperties.DISARM) && !LinkDisarmService.mayTravel(entity)) {
            return LinkResult.DISARM_REJECTED;
        }
        if (!entity.canChangeDimensions(source, destinationLevel)) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        BlockPos origin = landingOrigin(entity, destinationLevel, target, properties);
        Optional<Vec3> destination = resolveDestination(destinationLevel, origin, requiresFooting);
        if (destination.isEmpty()) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        Vec3 momentum = entity.getDeltaMovement();
        if (properties.has(LinkProperties.DISARM)) {
            LinkDisarmService.disarm(entity);
        }
        // Velocity is handed to the transition instead of being set afterwards. DO_NOTHING runs no
        // post-arrival callback.
        Entity arrived = entity.changeDimension(new DimensionTransition(destinationLevel,
                destination.get(),
                properties.has(LinkProperties.MAINTAIN_MOMENTUM)
                        ? rotatedMomentum(momentum, target.yaw()) : Vec3.ZERO,
                target.yaw(), target.pitch(), DimensionTransition.DO_NOTHING));
        // A null return from changeDimension means no entity arrived and is reported as
        // NO_SAFE_DESTINATION.
        if (arrived == null) {
            return LinkResult.NO_SAFE_DESTINATION;
        }
        // Footed entity travel never places a platform.
        if (!requiresFooting && properties.has(LinkProperties.GENERATE_PLATFORM)) {
            generateArrivalPlatform(destinationLevel, destination.get());
        }
        // Pitch is applied again to the arriving entity, which may be a different object from the
        // one that left.
        arrived.setXRot(target.pitch());
        arrived.resetFallDistance();
        // Stamps the arrived entity with the server tick count for the portal cooldown.
        PortalTravelCooldown.mark(arrived, source.getServer().getTickCount());
        return LinkResult.SUCCESS;
    }

    /**
     * Keeps the horizontal speed and points it along destinationYaw, then adds 0.2 upward. For
     * example, (3, 0, 4) at yaw 0 gives (0, 0.2, 5).
     */
    static Vec3 rotatedMomentum(Vec3 incoming, float destinationYaw) {
        // Only horizontal speed is kept; its old direction is discarded. Yaw 0 points along +Z,
        // and yaw 90 sends (3, 0, 4) to about (-5, 0.2, 0).
        double horizontalSpeed = Math.hypot(incoming.x, incoming.z);
        double yaw = Math.toRadians(destinationYaw);
        return new Vec3(-horizontalSpeed * Math.sin(yaw), incoming.y + 0.2, horizontalSpeed * Math.cos(yaw));
    }

    private static void applyMomentum(ServerPlayer player, Vec3 incoming, LinkTarget target,
                                      LinkProperties properties) {
        // Without MAINTAIN_MOMENTUM, the player arrives with zero velocity.
        player.setDeltaMovement(properties.has(LinkProperties.MAINTAIN_MOMENTUM)
                ? rotatedMomentum(incoming, target.yaw()) : Vec3.ZERO);
    }

    /**
     * Places a cloud platform below the arrival point, but only when the floor block is empty
     * and the space two blocks above the feet is empty as well.
     */
    private static void generateArrivalPlatform(ServerLevel level, Vec3 arrival) {
        BlockPos feet = BlockPos.containing(arrival);
        BlockPos floor = feet.below();
        if (!level.isEmptyBlock(floor) || !level.isEmptyBlock(feet.above(2))) {
            return;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(floor, ModBlocks.CLOUD_PLATFORM.get().defaultBlockState(), Block.UPDATE_ALL);
    }

    private static BlockPos landingOrigin(Entity player, ServerLevel destinationLevel, LinkTarget target,
                                          LinkProperties properties) {
        if (!properties.has(LinkProperties.RELATIVE_LINK)) {
            return target.location().pos();
        }
        // The departure offset from the source spawn is applied to the destination spawn. For
        // example, a source spawn of (0, 64, 0), a departure at (100, 70, -20) and a destination
        // spawn of (10, 80, 10) give (110, 86, -10).
        BlockPos sourceSpawn = ((ServerLevel) player.level()).getSharedSpawnPos();
        BlockPos destinationSpawn = destinationLevel.getSharedSpawnPos();
        BlockPos departure = player.blockPosition();
        return destinationSpawn.offset(departure.getX() - sourceSpawn.getX(),
                departure.getY() - sourceSpawn.getY(), departure.getZ() - sourceSpawn.getZ());
    }

    private static void teleport(ServerPlayer player, ServerLevel destinationLevel, Vec3 position,
                                 LinkTarget target, boolean instant) {
        // With Immersive Portals loaded, the player's chunk loaders are closed on every teleport,
        // and its own teleport is used only when instant is true.
        if (ModList.get().isLoaded("immersive_portals_core")) {
            ImmersivePortalsChunkLoaders.close(player);
            if (instant) {
                ImmersivePortalsChunkLoaders.teleport(player, destinationLevel, position,
                        target.yaw(), target.pitch());
                return;
            }
        }
        player.teleportTo(destinationLevel, position.x, position.y, position.z, target.yaw(), target.pitch());
    }

    private static boolean destinationChunksLoaded(ServerLevel level, BlockPos center) {
        // The shift floors toward negative infinity, so x = -1 falls in chunk -1. The loops check
        // 9 chunks and stop at the first missing one.
        int chunkX = center.getX() >> 4;
        int chunkZ = center.getZ() >> 4;
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                if (!level.getChunkSource().hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    static Optional<Vec3> findSafeDestination(ServerLevel level, BlockPos origin) {
        return findSafeDestination(level, origin, false);
    }

    private static Optional<Vec3> findSafeDestination(ServerLevel level, BlockPos origin,
                                                      boolean requiresFooting) {
        WorldBorder border = level.getWorldBorder();
        // Positions are tried nearest first; the first one that is inside the build height, inside
        // the world border and safe is returned. atBottomCenterOf turns block (x, y, z) into
        // (x+0.5, y, z+0.5).
        return candidates(origin)
                .filter(level::isInWorldBounds)
                .filter(border::isWithinBounds)
                .filter(position -> isSafe(level, position, requiresFooting))
                .map(Vec3::atBottomCenterOf)
                .findFirst();
    }

    private static Optional<Vec3> findFootedAgeDestination(ServerLevel level, BlockPos origin) {
        // The local box is tried first. Only if it finds nothing are the surface columns in rings
        // out to 64 blocks scanned.
        Optional<Vec3> localDestination = findSafeDestination(level, origin, true);
        if (localDestination.isPresent()) {
            return localDestination;
        }
        WorldBorder border = level.getWorldBorder();
        return ageArrivalColumns(origin)
                .flatMap(column -> surfaceCandidates(level, column))
                .filter(level::isInWorldBounds)
                .filter(border::isWithinBounds)
                .filter(position -> isSafe(level, position, true))
                .map(Vec3::atBottomCenterOf)
                .findFirst();
    }

    private static Stream<BlockPos> ageArrivalColumns(BlockPos origin) {
        // Each ring keeps only columns at exactly Chebyshev distance r, so ring r has 8r columns
        // and all 64 rings hold 16,640. Radius 0 is skipped because the local box already covered
        // the origin. Within a ring, columns come in box order, not by distance.
        return IntStream.rangeClosed(1, AGE_ARRIVAL_SEARCH_RADIUS).boxed()
                .flatMap(radius -> BlockPos.betweenClosedStream(
                                origin.offset(-radius, 0, -radius), origin.offset(radius, 0, radius))
                        .filter(position -> Math.max(Math.abs(position.getX() - origin.getX()),
                                Math.abs(position.getZ() - origin.getZ())) == radius))
                .map(BlockPos::immutable);
    }

    private static Stream<BlockPos> surfaceCandidates(ServerLevel level, BlockPos column) {
        // MOTION_BLOCKING height is the first y above the highest motion-blocking block or fluid.
        // That height is tried first, then one up, one down, two up and two down.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ());
        BlockPos surface = new BlockPos(column.getX(), surfaceY, column.getZ());
        return Stream.of(surface, surface.above(), surface.below(), surface.above(2), surface.below(2));
    }

    private static Stream<BlockPos> candidates(BlockPos origin) {
        // Sorting forces all 405 positions to be built first. Positions at equal distance stay in
        // box order.
        return BlockPos.betweenClosedStream(
                        origin.offset(-HORIZONTAL_SEARCH_RADIUS, -VERTICAL_SEARCH_RADIUS, -HORIZONTAL_SEARCH_RADIUS),
                        origin.offset(HORIZONTAL_SEARCH_RADIUS, VERTICAL_SEARCH_RADIUS, HORIZONTAL_SEARCH_RADIUS)
                ).map(BlockPos::immutable)
                .sorted(Comparator.comparingDouble(position -> position.distSqr(origin)));
    }

    private static boolean isSafe(ServerLevel level, BlockPos feet, boolean requiresFooting) {
        BlockPos head = feet.above();
        // Feet and head must be passable. Footing additionally needs a sturdy top face on the
        // block below the feet.
        return isPassableSpawnSpace(level, feet)
                && isPassableSpawnSpace(level, head)
                && (!requiresFooting || level.getBlockState(feet.below())
                .isFaceSturdy(level, feet.below(), Direction.UP));
    }

    private static boolean isPassableSpawnSpace(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        // Any fluid makes a block impassable even without collision, while leaves count as
        // passable despite their collision shape.
        return level.getFluidState(position).isEmpty()
                && (state.getCollisionShape(level, position).isEmpty() || state.is(BlockTags.LEAVES));
    }

    public enum LinkResult {
        /**
         * Each failure is reported as a value instead of an exception, and NO_SAFE_DESTINATION
         * also covers refused dimension changes and a null arrival.
         */
        SUCCESS, MISSING_DIMENSION, INTRA_LINKING_REQUIRED, INTRA_ONLY, DISARM_REJECTED, NO_SAFE_DESTINATION
    }
}
