/*
 * Works out which open cells a crystal frame behind a book receptacle can hold as portal blocks,
 * then places, re-checks, re-orients and removes those blocks on the server. plan builds an
 * immutable Plan in four phases: it flood-fills the crystal frame from the base block, grows
 * portal candidates from it, prunes cells that lose support, and rejects the plan if any portal is
 * cut off from the base. activate, reconcile and recoverSavedOwners then act on that plan.
 * Ownership is shared through the receptacle position stored in each CrystalPortalBlockEntity, and
 * shutdown and reconcile remove only cells whose stored receptacle matches. Once cells are owned,
 * orientSurfaces sets their axis, and the compat layer is refreshed last.
 */
package net.priredor.rivencraft.portal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.CrystalPortalBlock;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.compat.ImmersiveCrystalPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Pure crystal-component graph traversal plus the transactional server-side
 * portal placement/removal primitives.
 */
public final class CrystalPortalNetwork {
    /**
     * Largest per-axis distance from the base crystal that planning explores. A crystal reached at
     * exactly this distance on any axis rejects the whole plan.
     */
    public static final int MAX_RADIUS = 16;
    /**
     * The base is one block from the receptacle, and every planned cell lies within MAX_RADIUS of
     * the base. So every owned portal is at most 17 blocks from the receptacle on each axis, and
     * the cleanup scans and cellStatus use this bound.
     */
    private static final int CLEANUP_RADIUS = MAX_RADIUS + 1;

    /**
     * Caps on the crystal flood fill and on portal growth. Going past either one yields an invalid
     * plan instead of unbounded work.
     */
    private static final int MAX_CRYSTALS = 2048;
    private static final int MAX_PORTALS = 1024;
    /**
     * Growth offsets from a crystal or an accepted portal: the six face neighbours and the twelve
     * edge diagonals, eighteen in all, with no three-axis corner offsets.
     */
    private static final int[][] EXPANSION = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}
    };

    private CrystalPortalNetwork() {}

    /**
     * Result of planning, which is valid only when portalCells is non-empty. waitingForChunks
     * separates a plan stopped at an unloaded chunk from a real rejection, and reconcile uses it
     * to keep existing portals instead of shutting them down.
     */
    public record Plan(List<BlockPos> portalCells, boolean waitingForChunks) {
        public Plan(List<BlockPos> portalCells) {
            this(portalCells, false);
        }

        public boolean valid() {
            return !portalCells.isEmpty();
        }
    }

    /**
     * Per-cell answer from cellStatus. WAITING_FOR_CHUNKS means the verdict depends on blocks that
     * are not loaded yet.
     */
    public enum CellStatus {
        VALID,
        INVALID,
        WAITING_FOR_CHUNKS
    }

    /**
     * Normal planning, where only air or portals already owned by this receptacle count as
     * fillable.
     */
    public static Plan plan(ServerLevel level, BlockPos receptacle) {
        return plan(level, receptacle, false);
    }

    /**
     * allowUnownedCells also accepts portal cells whose block entity has no receptacle, which
     * recoverSavedOwners needs in order to claim them.
     */
    private static Plan plan(ServerLevel level, BlockPos receptacle, boolean allowUnownedCells) {
        BlockState state = level.getBlockState(receptacle);
        if (!state.is(Rivencraft.BOOK_RECEPTACLE.get())) {
            return new Plan(List.of());
        }

        // The base crystal is the block behind the receptacle, opposite the direction it faces.
        BlockPos base = receptacle.relative(state.getValue(BookReceptacleBlock.FACING).getOpposite());
        if (!level.hasChunkAt(base)) {
            return new Plan(List.of(), true);
        }
        if (!level.getBlockState(base).is(Rivencraft.CRYSTAL_BLOCK.get())) {
            return new Plan(List.of());
        }

        // Phase one is a breadth-first fill over face-connected crystal blocks from the base.
        // Positions outside the radius box or the world are skipped, not rejected, but any crystal
        // reached on the box edge rejects the plan, so a frame larger than the box never yields a
        // partial portal.
        Set<BlockPos> crystals = new HashSet<>();
        ArrayDeque<BlockPos> crystalQueue = new ArrayDeque<>();
        crystalQueue.add(base);
        while (!crystalQueue.isEmpty()) {
            BlockPos current = crystalQueue.removeFirst();
            if (!within(base, current) || !level.isInWorldBounds(current)) {
                continue;
            }
            if (!level.hasChunkAt(current)) {
                return new Plan(List.of(), true);
            }
            // crystals.add doubles as the visited check, so a crystal that was queued several
            // times is expanded only once.
            if (!level.getBlockState(current).is(Rivencraft.CRYSTAL_BLOCK.get()) || !crystals.add(current)) {
                continue;
            }
            if (atBoundary(base, current)) {
                return new Plan(List.of());
            }
            if (crystals.size() > MAX_CRYSTALS) {
                return new Plan(List.of());
            }
            for (Direction direction : Direction.values()) {
                crystalQueue.add(current.relative(direction));
            }
        }

        // Phase two grows portal cells outward from the frame. The LinkedHashSet keeps acceptance
        // order, which becomes the order of the plan's cells.
        LinkedHashSet<BlockPos> portals = new LinkedHashSet<>();
        ArrayDeque<BlockPos> candidates = new ArrayDeque<>();
        Set<BlockPos> queuedCandidates = new HashSet<>();
        for (BlockPos crystal : crystals) {
            addCandidates(crystal, base, queuedCandidates, candidates);
        }

        while (!candidates.isEmpty()) {
            BlockPos candidate = candidates.removeFirst();
            // Dropping the candidate from the queued set lets it be queued again when a later
            // portal lands next to it. A cell first rejected for having fewer than two neighbours
            // can therefore be accepted on a later pass.
            queuedCandidates.remove(candidate);
            // Unlike in the crystal fill, a candidate outside world bounds rejects the whole plan
            // instead of being skipped.
            if (!level.isInWorldBounds(candidate)) {
                return new Plan(List.of());
            }
            if (!level.hasChunkAt(candidate)) {
                return new Plan(List.of(), true);
            }
            // A candidate is accepted only if it is fillable and touches at least two crystal or
            // portal faces. For example, an air cell with crystal below and an accepted portal to
            // its west counts 2 and is accepted.
            if (portals.contains(candidate) || !mayFill(level, candidate, receptacle, allowUnownedCells)
                    || adjacentCount(candidate, crystals, portals) < 2) {
                continue;
            }
            portals.add(candidate);
            if (portals.size() > MAX_PORTALS) {
                return new Plan(List.of());
            }
            addCandidates(candidate, base, queuedCandidates, candidates);
        }

        // Phase three repeatedly drops portals that lack tension, since removing one can take the
        // brace away from its neighbours. The loop ends when a full pass removes nothing.
        boolean changed;
        do {
            changed = portals.removeIf(candidate -> !hasTension(candidate, crystals, portals));
        } while (changed);
        if (portals.isEmpty()) {
            return new Plan(List.of());
        }

        // Phase four is a breadth-first search from the base over crystals and portals by face
        // adjacency. If any portal is not reached, the whole plan fails; the connected part is not
        // returned on its own.
        Set<BlockPos> connected = new HashSet<>();
        ArrayDeque<BlockPos> searchQueue = new ArrayDeque<>();
        searchQueue.add(base);
        while (!searchQueue.isEmpty()) {
            BlockPos current = searchQueue.removeFirst();
            if (!connected.add(current)) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!connected.contains(next) && (crystals.contains(next) || portals.contains(next))) {
                    searchQueue.add(next);
                }
            }
        }
        if (!connected.containsAll(portals)) {
            return new Plan(List.of());
        }

        // Immutable copy of the cells, in acceptance order.
        return new Plan(List.copyOf(portals));
    }

    public static boolean activate(ServerLevel level, BlockPos receptacle, Plan plan) {
        return activate(level, receptacle, plan, null);
    }

    /**
     * Assigns this receptacle to existing portal blocks that have no stored receptacle, and places
     * no blocks. It does so only when every planned cell is already a portal that is unowned or
     * owned here; otherwise it returns false and changes nothing.
     */
    public static boolean recoverSavedOwners(ServerLevel level, BlockPos receptacle) {
        if (!(level.getBlockEntity(receptacle) instanceof BookReceptacleBlockEntity holder) || holder.getBook().isEmpty()) {
            return false;
        }
        Plan plan = plan(level, receptacle, true);
        if (!plan.valid()) {
            return false;
        }
        for (BlockPos cell : plan.portalCells()) {
            if (!(level.getBlockEntity(cell) instanceof CrystalPortalBlockEntity existing)
                    || (existing.receptacle() != null && !receptacle.equals(existing.receptacle()))) {
                return false;
            }
        }
        // This second pass runs only after every cell has passed the check above, so ownership is
        // never assigned to just part of the plan.
        for (BlockPos cell : plan.portalCells()) {
            CrystalPortalBlockEntity portal = (CrystalPortalBlockEntity) level.getBlockEntity(cell);
            if (portal.receptacle() == null) {
                portal.setReceptacle(receptacle);
            }
        }
        return true;
    }

    /**
     * Places portal blocks for every planned cell and requires the receptacle to hold a non-empty
     * book. On any failure, only the cells placed during this call are set back to air; cells that
     * were already this receptacle's portals are kept.
     */
    public static boolean activate(ServerLevel level, BlockPos receptacle, Plan plan, Entity actor) {
        if (!plan.valid() || !(level.getBlockEntity(receptacle) instanceof BookReceptacleBlockEntity holder) || holder.getBook().isEmpty()) {
            return false;
        }

        List<BlockPos> created = new ArrayList<>();
        for (BlockPos target : plan.portalCells()) {
            // Each cell is checked again here because the world may have changed since planning.
            // Unowned portals are not fillable on this path.
            if (!mayFill(level, target, receptacle)) {
                rollback(level, created);
                return false;
            }
            if (level.getBlockState(target).isAir()) {
                // With an actor, the prior block is snapshotted before placement so that a
                // cancelled place event can be undone. Without an actor, no event is posted.
                BlockSnapshot snapshot = actor == null ? null
                        : BlockSnapshot.create(level.dimension(), level, target);
                BlockState priorState = level.getBlockState(target);
                if (!level.setBlock(target, Rivencraft.CRYSTAL_PORTAL.get().defaultBlockState(), Block.UPDATE_CLIENTS)) {
                    rollback(level, created);
                    return false;
                }
                if (snapshot != null) {
                    BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot, priorState, actor);
                    NeoForge.EVENT_BUS.post(event);
                    if (event.isCanceled()) {
                        // Restoring the snapshot reverts this cell, which is not yet in created,
                        // and rollback then clears the cells placed before it.
                        snapshot.restore();
                        rollback(level, created);
                        return false;
                    }
                }
                // Only newly placed cells are recorded, so rollback never removes portals that
                // existed before.
                created.add(target);
            }
            if (!(level.getBlockEntity(target) instanceof CrystalPortalBlockEntity portal)) {
                rollback(level, created);
                return false;
            }
            portal.setReceptacle(receptacle);
        }
        // Orientation can replace block states, so the next pass confirms that every cell still
        // names this receptacle as owner before reporting success.
        orientSurfaces(level, plan);
        for (BlockPos target : plan.portalCells()) {
            if (!(level.getBlockEntity(target) instanceof CrystalPortalBlockEntity portal)
                    || !receptacle.equals(portal.receptacle())) {
                rollback(level, created);
                return false;
            }
        }
        // The compat view is refreshed only after every cell is placed, owned and oriented.
        ImmersiveCrystalPortals.refresh(level, receptacle, plan, holder.getBook());
        return true;
    }

    /**
     * Removes the compat view and every loaded portal in the cleanup cube that names this
     * receptacle as owner. With CLEANUP_RADIUS at 17, that cube is 35 by 35 by 35 positions.
     * Portals in unloaded chunks are left untouched.
     */
    public static void shutdown(ServerLevel level, BlockPos receptacle) {
        ImmersiveCrystalPortals.remove(level, receptacle);
        for (BlockPos target : BlockPos.betweenClosed(
                receptacle.offset(-CLEANUP_RADIUS, -CLEANUP_RADIUS, -CLEANUP_RADIUS),
                receptacle.offset(CLEANUP_RADIUS, CLEANUP_RADIUS, CLEANUP_RADIUS))) {
            if (level.hasChunkAt(target)
                    && level.getBlockEntity(target) instanceof CrystalPortalBlockEntity portal
                    && receptacle.equals(portal.receptacle())) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Plans again from the current world and brings the existing portals in line with the result.
     */
    public static boolean reconcile(ServerLevel level, BlockPos receptacle) {
        return reconcile(level, receptacle, plan(level, receptacle));
    }

    /**
     * Never creates portals: if a planned cell is not already owned here, everything is shut down.
     * A plan that failed only because of unloaded chunks keeps the current portals, while any
     * other invalid plan shuts them down.
     */
    public static boolean reconcile(ServerLevel level, BlockPos receptacle, Plan plan) {
        if (!plan.valid()) {
            if (!plan.waitingForChunks()) {
                shutdown(level, receptacle);
            }
            return false;
        }
        Set<BlockPos> activeCells = new HashSet<>(plan.portalCells());
        for (BlockPos activeCell : activeCells) {
            if (!(level.getBlockEntity(activeCell) instanceof CrystalPortalBlockEntity portal)
                    || !receptacle.equals(portal.receptacle())) {
                shutdown(level, receptacle);
                return false;
            }
        }

        // Removes owned portals that the new plan no longer includes, for example after the frame
        // shrinks.
        for (BlockPos target : BlockPos.betweenClosed(
                receptacle.offset(-CLEANUP_RADIUS, -CLEANUP_RADIUS, -CLEANUP_RADIUS),
                receptacle.offset(CLEANUP_RADIUS, CLEANUP_RADIUS, CLEANUP_RADIUS))) {
            if (level.hasChunkAt(target)
                    && level.getBlockEntity(target) instanceof CrystalPortalBlockEntity portal
                    && receptacle.equals(portal.receptacle())
                    && !activeCells.contains(target)) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        orientSurfaces(level, plan);
        BookReceptacleBlockEntity holder = (BookReceptacleBlockEntity) level.getBlockEntity(receptacle);
        ImmersiveCrystalPortals.refresh(level, receptacle, plan, holder.getBook());
        return true;
    }

    /**
     * Sets each grouped cell's AXIS to the axis of its surface normal. Cells that
     * CrystalPortalSurfaces cannot place on a plane keep their current axis.
     */
    private static void orientSurfaces(ServerLevel level, Plan plan) {
        for (CrystalPortalSurfaces.Surface surface : CrystalPortalSurfaces.group(level, plan)) {
            for (BlockPos cell : surface.cells()) {
                BlockState current = level.getBlockState(cell);
                Direction.Axis axis = surface.normal().getAxis();
                if (current.getValue(CrystalPortalBlock.AXIS) != axis) {
                    updatePortalState(level, cell, current.setValue(CrystalPortalBlock.AXIS, axis));
                }
            }
        }
    }

    /**
     * Sets the LIVE_VIEW property on planned cells that are currently portal blocks, skipping
     * cells already in the wanted state.
     */
    public static void setLiveView(ServerLevel level, Plan plan, boolean enabled) {
        for (BlockPos cell : plan.portalCells()) {
            BlockState current = level.getBlockState(cell);
            if (current.is(Rivencraft.CRYSTAL_PORTAL.get())
                    && current.getValue(CrystalPortalBlock.LIVE_VIEW) != enabled) {
                updatePortalState(level, cell, current.setValue(CrystalPortalBlock.LIVE_VIEW, enabled));
            }
        }
    }

    /**
     * Swaps a portal's block state while keeping its owner: the receptacle is read before setBlock
     * and written back if the block entity afterwards holds a different one. It returns early if
     * the block could not be set, there was no owner, or no portal block entity follows.
     */
    private static void updatePortalState(ServerLevel level, BlockPos cell, BlockState replacement) {
        BlockEntity existingEntity = level.getBlockEntity(cell);
        BlockPos owner = existingEntity instanceof CrystalPortalBlockEntity portal ? portal.receptacle() : null;
        if (!level.setBlock(cell, replacement, Block.UPDATE_CLIENTS) || owner == null) {
            return;
        }
        if (!(level.getBlockEntity(cell) instanceof CrystalPortalBlockEntity restored)) {
            return;
        }
        if (!owner.equals(restored.receptacle())) {
            restored.setReceptacle(owner);
        }
    }

    /**
     * Checks one portal cell against the live world rather than against a plan. An unloaded
     * receptacle, base or neighbour chunk, or a missing receptacle block entity, gives
     * WAITING_FOR_CHUNKS instead of INVALID.
     */
    public static CellStatus cellStatus(ServerLevel level, BlockPos cell, BlockPos receptacle) {
        if (Math.abs(receptacle.getX() - cell.getX()) > CLEANUP_RADIUS
                || Math.abs(receptacle.getY() - cell.getY()) > CLEANUP_RADIUS
                || Math.abs(receptacle.getZ() - cell.getZ()) > CLEANUP_RADIUS) {
            return CellStatus.INVALID;
        }
        if (!level.hasChunkAt(receptacle)) {
            return CellStatus.WAITING_FOR_CHUNKS;
        }
        BlockState configured = level.getBlockState(receptacle);
        if (!configured.is(Rivencraft.BOOK_RECEPTACLE.get())) {
            return CellStatus.INVALID;
        }

        BlockPos base = receptacle.relative(configured.getValue(BookReceptacleBlock.FACING).getOpposite());
        if (!level.hasChunkAt(base)) {
            return CellStatus.WAITING_FOR_CHUNKS;
        }
        if (!level.getBlockState(base).is(Rivencraft.CRYSTAL_BLOCK.get())) {
            return CellStatus.INVALID;
        }
        if (!(level.getBlockEntity(receptacle) instanceof BookReceptacleBlockEntity holder)) {
            return CellStatus.WAITING_FOR_CHUNKS;
        }
        if (holder.getBook().isEmpty()) {
            return CellStatus.INVALID;
        }
        // All six face neighbours must be loaded before bracing is judged.
        for (Direction direction : Direction.values()) {
            if (!level.hasChunkAt(cell.relative(direction))) {
                return CellStatus.WAITING_FOR_CHUNKS;
            }
        }

        // A cell is valid when at least two axes are braced, matching hasTension in planning. For
        // example, crystal above and below plus portals east and west braces Y and X and returns
        // VALID, while only the Y pair gives INVALID.
        for (Direction.Axis primary : Direction.Axis.values()) {
            if (!axisBraced(level, cell, primary)) {
                continue;
            }
            int secondaryBraces = 0;
            for (Direction.Axis secondary : Direction.Axis.values()) {
                if (secondary != primary && axisBraced(level, cell, secondary)) {
                    secondaryBraces++;
                }
            }
            if (secondaryBraces > 0) {
                return CellStatus.VALID;
            }
        }
        return CellStatus.INVALID;
    }

    /**
     * An axis is braced when both neighbours along it are loaded and are crystal or portal blocks.
     */
    private static boolean axisBraced(ServerLevel level, BlockPos cell, Direction.Axis axis) {
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        Direction negative = positive.getOpposite();
        BlockPos positiveCell = cell.relative(positive);
        BlockPos negativeCell = cell.relative(negative);
        return level.hasChunkAt(positiveCell)
                && level.hasChunkAt(negativeCell)
                && isFrameOrPortal(level.getBlockState(positiveCell))
                && isFrameOrPortal(level.getBlockState(negativeCell));
    }

    private static boolean isFrameOrPortal(BlockState state) {
        return state.is(Rivencraft.CRYSTAL_BLOCK.get()) || state.is(Rivencraft.CRYSTAL_PORTAL.get());
    }

    /**
     * Sets the given cells to air with full updates; activate calls it only with cells it placed
     * itself.
     */
    private static void rollback(ServerLevel level, List<BlockPos> created) {
        for (BlockPos target : created) {
            level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean mayFill(ServerLevel level, BlockPos target, BlockPos receptacle) {
        return mayFill(level, target, receptacle, false);
    }

    /**
     * A cell is fillable only if it is loaded and in world bounds, and is either air or a portal
     * whose block entity is owned by this receptacle. With allowUnownedPortal, a portal with no
     * owner also counts. Other blocks, including another receptacle's portals, are never fillable.
     */
    private static boolean mayFill(ServerLevel level, BlockPos target, BlockPos receptacle, boolean allowUnownedPortal) {
        if (!level.hasChunkAt(target) || !level.isInWorldBounds(target)) {
            return false;
        }
        BlockState state = level.getBlockState(target);
        return state.isAir() || state.is(Rivencraft.CRYSTAL_PORTAL.get())
                && level.getBlockEntity(target) instanceof CrystalPortalBlockEntity portal
                && (receptacle.equals(portal.receptacle()) || allowUnownedPortal && portal.receptacle() == null);
    }

    /**
     * Counts the face neighbours that are crystals or already accepted portals, from zero to six.
     */
    private static int adjacentCount(BlockPos position, Set<BlockPos> crystals, Set<BlockPos> portals) {
        int count = 0;
        for (Direction direction : Direction.values()) {
            if (crystals.contains(position.relative(direction)) || portals.contains(position.relative(direction))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tension means at least two of the three axes have a crystal or portal on both sides. For
     * example, a cell between crystals above and below and between portals north and south has two
     * braces and stays.
     */
    private static boolean hasTension(BlockPos position, Set<BlockPos> crystals, Set<BlockPos> portals) {
        int braces = 0;
        for (Direction.Axis axis : Direction.Axis.values()) {
            Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);
            if (member(position.relative(positive), crystals, portals)
                    && member(position.relative(positive.getOpposite()), crystals, portals)) {
                braces++;
            }
        }
        return braces >= 2;
    }

    private static boolean member(BlockPos position, Set<BlockPos> crystals, Set<BlockPos> portals) {
        return crystals.contains(position) || portals.contains(position);
    }

    /**
     * Queues each expansion offset of center that lies inside the radius box and is not already
     * queued.
     */
    private static void addCandidates(
            BlockPos center, BlockPos base, Set<BlockPos> queued, ArrayDeque<BlockPos> candidates) {
        for (int[] offset : EXPANSION) {
            BlockPos candidate = center.offset(offset[0], offset[1], offset[2]);
            if (within(base, candidate) && queued.add(candidate)) {
                candidates.add(candidate);
            }
        }
    }

    /**
     * Every axis must be within MAX_RADIUS of the base, so the allowed region is a box 33 blocks
     * wide on each axis.
     */
    private static boolean within(BlockPos base, BlockPos position) {
        return Math.abs(base.getX() - position.getX()) <= MAX_RADIUS
                && Math.abs(base.getY() - position.getY()) <= MAX_RADIUS
                && Math.abs(base.getZ() - position.getZ()) <= MAX_RADIUS;
    }

    /**
     * True when any single axis is exactly MAX_RADIUS away, which puts the position on the face of
     * the allowed box.
     */
    private static boolean atBoundary(BlockPos base, BlockPos position) {
        return Math.abs(base.getX() - position.getX()) == MAX_RADIUS
                || Math.abs(base.getY() - position.getY()) == MAX_RADIUS
                || Math.abs(base.getZ() - position.getZ()) == MAX_RADIUS;
    }
}
