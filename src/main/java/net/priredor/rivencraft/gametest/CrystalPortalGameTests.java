/*
 * Game tests that each build a Crystal Block frame at template-relative coordinates with
 * `setBlock` flag 3, place a Book Receptacle beside or under it, and drive `CrystalPortalNetwork`
 * through planning, activation, live-view switching, reconciliation and shutdown. Every frame is
 * planned through `planLoaded`, which loads the surrounding chunks before scanning. The tests that
 * activate put a book in the receptacle first. Assertions check portal block states, the `AXIS`
 * orientation and block-entity save/load round trips. The last test checks the per-player travel
 * cooldown apart from any frame.
 */
package net.priredor.rivencraft.gametest;

import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.CrystalPortalBlock;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.book.LinkingService;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.priredor.rivencraft.portal.CrystalPortalSurfaces;
import net.priredor.rivencraft.portal.PortalTravelCooldown;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world checks for the only valid use of a Crystal Portal: a full closed
 * Crystal Block rectangle with a book to define its single destination.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CrystalPortalGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private CrystalPortalGameTests() {}

    /**
     * Covers the full lifecycle of a 3×3 vertical frame in the plane z=1, whose one opening is at
     * (1,2,1). The receptacle stands at (0,1,0), one block north of the frame's lower-left corner.
     * The test plans, stores a book and destination, activates, round-trips both block entities,
     * toggles the live view and then shuts down.
     */
    @GameTest(template = "empty")
    public static void completeFrameActivatesAndReleasesBook(GameTestHelper helper) {
        var level = helper.getLevel();
        // x runs 0..2 and y runs 1..3, giving 9 positions. Eight of them get Crystal Blocks, and
        // only (1,2) is forced to air so the frame has exactly one opening cell.
        for (int x = 0; x < 3; ++x)
            for (int y = 1; y < 4; ++y)
                if (x == 1 && y == 2)
                    level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        // The plan is taken before any book is stored, so its validity here depends on the frame
        // geometry alone.
        var plan = planLoaded(level, holderPos);
        helper.assertTrue(plan.valid(), "A closed crystal frame must form a portal");

        var holder = (BookReceptacleBlockEntity) level.getBlockEntity(holderPos);
        holder.setBook(new ItemStack(ModItems.LINKING_BOOK.get()));
        // Storing a book must flip the block-state property `HAS_BOOK`, not just the entity's
        // contents.
        helper.assertTrue(level.getBlockState(holderPos).getValue(BookReceptacleBlock.HAS_BOOK),
                "An occupied receptacle must expose its book state to client renderers");
        // The destination is the frame's own center cell in the same dimension, with yaw and pitch
        // 0.
        var destination = new LinkTarget(GlobalPos.of(level.dimension(), centerTarget(helper)), 0f, 0f);
        holder.setDestination(destination);
        // A fresh entity with the same block state is loaded from the saved tag. The book and
        // destination must then equal the originals, which proves both are written and read back.
        var restored = new BookReceptacleBlockEntity(holderPos, holder.getBlockState());
        restored.loadWithComponents(holder.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        helper.assertTrue(restored.getBook().is(ModItems.LINKING_BOOK.get()),
                "The book itself must survive a save/reload cycle");
        helper.assertValueEqual(restored.destination(), destination,
                "The portal destination must survive a save/reload cycle");

        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, plan), "Portal placement must succeed");
        var center = helper.absolutePos(new BlockPos(1, 2, 1));
        // The pattern variable binds only when the center holds a portal entity, and that entity
        // must name this receptacle's position as its owner.
        helper.assertTrue(level.getBlockEntity(center) instanceof CrystalPortalBlockEntity portal
                && holderPos.equals(portal.receptacle()), "The portal must point to its one book holder");
        var savedPortal = (CrystalPortalBlockEntity) level.getBlockEntity(center);
        var restoredPortal = new CrystalPortalBlockEntity(center, savedPortal.getBlockState());
        // The raw tag must carry the `Receptacle` key. The tag is appended to the messages so a
        // failure shows what was actually written.
        var savedPortalTag = savedPortal.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(savedPortalTag.contains("Receptacle"), "Portal owner must serialize: " + savedPortalTag);
        restoredPortal.loadWithComponents(savedPortalTag, level.registryAccess());
        helper.assertTrue(restoredPortal.receptacle() != null, "Portal owner must deserialize: " + savedPortalTag);
        helper.assertValueEqual(restoredPortal.receptacle(), holderPos,
                "The portal-to-receptacle pointer must survive a full chunk save");
        // Reconciling a portal that is already intact must still report success, instead of
        // failing or placing extra cells.
        helper.assertTrue(CrystalPortalNetwork.reconcile(level, holderPos),
                "A saved portal must recover without duplicating cells");
        // The entity at the center is re-read from the level after each view switch rather than
        // reusing `savedPortal`, so each check sees whatever entity now occupies the cell.
        CrystalPortalNetwork.setLiveView(level, plan, true);
        var livePortal = (CrystalPortalBlockEntity) level.getBlockEntity(center);
        helper.assertValueEqual(livePortal.receptacle(), holderPos,
                "Switching to the live view must retain the portal's book holder");
        helper.assertTrue(livePortal.saveWithoutMetadata(level.registryAccess()).contains("Receptacle"),
                "The live-view portal must persist its holder pointer to disk");
        CrystalPortalNetwork.setLiveView(level, plan, false);
        helper.assertValueEqual(((CrystalPortalBlockEntity) level.getBlockEntity(center)).receptacle(), holderPos,
                "Switching back to the fallback texture must retain the holder");
        // The frame lies in the x-y plane, so its opening faces north and south and the surface
        // axis must be Z.
        helper.assertValueEqual(level.getBlockState(center).getValue(CrystalPortalBlock.AXIS), Direction.Axis.Z,
                "A north/south opening must only show its two player-facing sides");

        // After shutdown the center must be air. `takeBook` must hand back the linking book, and
        // both the block state and the client update tag must stop reporting a book.
        CrystalPortalNetwork.shutdown(level, holderPos);
        helper.assertTrue(level.getBlockState(center).isAir(), "Removing the book must release the portal");
        helper.assertTrue(holder.takeBook().is(ModItems.LINKING_BOOK.get()),
                "Removing the book must return the stored item");
        helper.assertTrue(!level.getBlockState(holderPos).getValue(BookReceptacleBlock.HAS_BOOK),
                "Removing the book must clear the client-visible model state");
        helper.assertTrue(!holder.getUpdateTag(level.registryAccess()).contains("Book"),
                "The block-entity update must also clear the old client-side book stack");
        helper.succeed();
    }

    /**
     * Activates the same 3×3 frame, then deletes the portal cell directly instead of shutting it
     * down. `reconcile` must then report failure and leave the gap empty, while the stored book
     * remains in the receptacle.
     */
    @GameTest(template = "empty")
    public static void backgroundRepairDoesNotRecreateMissingCells(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int x = 0; x < 3; ++x)
            for (int y = 1; y < 4; ++y)
                if (x == 1 && y == 2)
                    level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        var holder = (BookReceptacleBlockEntity) level.getBlockEntity(holderPos);
        holder.setBook(new ItemStack(ModItems.LINKING_BOOK.get()));
        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, planLoaded(level, holderPos)),
                "Portal must activate before the repair check");

        var center = helper.absolutePos(new BlockPos(1, 2, 1));
        // `false` is the isMoving flag, so this is an ordinary removal of the single portal cell
        // at (1,2,1).
        level.removeBlock(center, false);
        helper.assertTrue(!CrystalPortalNetwork.reconcile(level, holderPos),
                "An unattended repair must not place a new cell across a protection boundary");
        helper.assertTrue(level.getBlockState(center).isAir() && !holder.getBook().isEmpty(),
                "A broken portal stays shut down while its one stored book remains retrievable");
        helper.succeed();
    }

    /**
     * Absolute position of template (1,2,1). That is the opening of the vertical frames, and in
     * the horizontal test it is the block just above the opening at (1,1,1).
     */
    private static BlockPos centerTarget(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(1, 2, 1));
    }

    /**
     * Builds the frame in the plane x=1, with z 1..3 and y 1..3 and its opening at (1,2,2). The
     * receptacle at (1,1,0) sits north of corner (1,1,1). The resulting opening faces east and
     * west, so `AXIS` must be X.
     */
    @GameTest(template = "empty")
    public static void eastWestOpeningOrientsFallbackSurface(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int z = 1; z <= 3; ++z)
            for (int y = 1; y <= 3; ++y)
                if (z == 2 && y == 2)
                    level.setBlock(helper.absolutePos(new BlockPos(1, y, z)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(1, y, z)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(1, 1, 0));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        ((BookReceptacleBlockEntity) level.getBlockEntity(holderPos)).setBook(new ItemStack(ModItems.LINKING_BOOK.get()));
        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, planLoaded(level, holderPos)),
                "The east/west crystal opening must activate");
        helper.assertValueEqual(level.getBlockState(helper.absolutePos(new BlockPos(1, 2, 2)))
                .getValue(CrystalPortalBlock.AXIS), Direction.Axis.X,
                "The fallback surface must face east and west, not north and south");
        helper.succeed();
    }

    /**
     * Builds a flat frame at y=1 over x,z 0..2 with its opening at (1,1,1). The upward-facing
     * receptacle sits at (0,2,1), on top of the edge block (0,1,1). The book's `LINK_TARGET`
     * component and the holder's destination are set to the same same-dimension target.
     */
    @GameTest(template = "empty")
    public static void horizontalOpeningOrientsFallbackSurface(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int x = 0; x < 3; ++x)
            for (int z = 0; z < 3; ++z)
                if (x == 1 && z == 1)
                    level.setBlock(helper.absolutePos(new BlockPos(x, 1, z)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(x, 1, z)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(0, 2, 1));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.UP), 3);
        var destination = new LinkTarget(GlobalPos.of(level.dimension(), centerTarget(helper)), 0f, 0f);
        var book = new ItemStack(ModItems.LINKING_BOOK.get());
        book.set(ModDataComponents.LINK_TARGET.get(), destination);
        var holder = (BookReceptacleBlockEntity) level.getBlockEntity(holderPos);
        holder.setBook(book);
        holder.setDestination(destination);
        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, planLoaded(level, holderPos)),
                "The horizontal crystal opening must activate");
        helper.assertValueEqual(level.getBlockState(helper.absolutePos(new BlockPos(1, 1, 1)))
                .getValue(CrystalPortalBlock.AXIS), Direction.Axis.Y,
                "The fallback surface must face up and down");
        // Re-plans the frame and groups its surfaces. The first group's normal must point up, so
        // the live view is seen from above.
        helper.assertValueEqual(CrystalPortalSurfaces.group(level, planLoaded(level, holderPos)).getFirst().normal(),
                Direction.UP, "The horizontal opening must provide an upward-facing destination view");
        // A mock player travels with `LinkProperties.NONE` to a target in the current dimension.
        // The expected result `INTRA_LINKING_REQUIRED` shows that plain links within one dimension
        // are refused.
        var player = helper.makeMockServerPlayerInLevel();
        helper.assertValueEqual(LinkingService.travelPortal(player, destination, LinkProperties.NONE),
                LinkingService.LinkResult.INTRA_LINKING_REQUIRED,
                "A normal book may show a portal but must not link within its own dimension");
        // The refused travel must not tear down the portal cell or empty the receptacle.
        helper.assertTrue(level.getBlockState(helper.absolutePos(new BlockPos(1, 1, 1)))
                .is(ModBlocks.CRYSTAL_PORTAL.get()) && !holder.getBook().isEmpty(),
                "Rejected intra-link travel must leave the visual portal and its book intact");
        helper.succeed();
    }

    /**
     * Builds a flat frame at y=2 and places the receptacle below the edge block (0,2,1), using the
     * real placement logic rather than a preset state.
     */
    @GameTest(template = "empty")
    public static void undersideReceptaclePlacesAndActivatesHorizontalFrame(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int x = 0; x < 3; ++x)
            for (int z = 0; z < 3; ++z)
                level.setBlock(helper.absolutePos(new BlockPos(x, 2, z)),
                        x == 1 && z == 1 ? Blocks.AIR.defaultBlockState()
                                : ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);

        var support = helper.absolutePos(new BlockPos(0, 2, 1));
        var holderPos = support.below();
        // The context has no player. Its hit is on the DOWN face at `atCenterOf(support)` shifted
        // by -0.5 in y, which is the center of the support's bottom face. This mimics clicking the
        // underside of the block.
        var context = new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.BOOK_RECEPTACLE.get()),
                new BlockHitResult(Vec3.atCenterOf(support).add(0, -0.5, 0), Direction.DOWN, support, false));
        var placed = ModBlocks.BOOK_RECEPTACLE.get().getStateForPlacement(context);
        helper.assertTrue(placed != null && placed.getValue(BookReceptacleBlock.FACING) == Direction.DOWN,
                "Clicking the underside of a Crystal Block must place a downward-facing receptacle");
        // Only the state that `getStateForPlacement` returned is placed, so the activation below
        // runs with the placement-chosen facing.
        level.setBlock(holderPos, placed, 3);
        ((BookReceptacleBlockEntity) level.getBlockEntity(holderPos))
                .setBook(new ItemStack(ModItems.LINKING_BOOK.get()));

        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, planLoaded(level, holderPos)),
                "A ceiling-mounted receptacle must activate its horizontal crystal frame");
        helper.assertValueEqual(level.getBlockState(helper.absolutePos(new BlockPos(1, 2, 1)))
                .getValue(CrystalPortalBlock.AXIS), Direction.Axis.Y, "The underside-mounted portal surface remains horizontal");
        helper.succeed();
    }

    /**
     * Places a single Crystal Block at (0,1,1) beside the receptacle. The plan must be invalid; no
     * book is stored and `activate` is never called.
     */
    @GameTest(template = "empty")
    public static void incompleteFrameCannotActivate(GameTestHelper helper) {
        var level = helper.getLevel();
        var holderPos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(helper.absolutePos(new BlockPos(0, 1, 1)), ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        helper.assertTrue(!planLoaded(level, holderPos).valid(),
                "An incomplete frame must not take a book or leave portal cells");
        helper.succeed();
    }

    /**
     * The frame spans x 0..2 and y 1..4, which is 12 positions. The air at (1,2) and (1,3) forms a
     * two-cell opening, the plan must list exactly 2 cells, and `group` must merge them into 1
     * view.
     */
    @GameTest(template = "empty")
    public static void multiCellOpeningHasOneContinuousView(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int x = 0; x < 3; ++x)
            for (int y = 1; y < 5; ++y)
                if (x == 1 && (y == 2 || y == 3))
                    level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        var plan = planLoaded(level, holderPos);
        helper.assertValueEqual(plan.portalCells().size(), 2, "The opening contains two portal cells");
        ((BookReceptacleBlockEntity) level.getBlockEntity(holderPos)).setBook(new ItemStack(ModItems.LINKING_BOOK.get()));
        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, plan),
                "The two-cell opening must activate before its live-view grouping is inspected");
        helper.assertValueEqual(CrystalPortalSurfaces.group(level, plan).size(), 1,
                "Both cells must share one coherent Immersive Portals view");
        helper.succeed();
    }

    /**
     * Builds a 5×5 frame at z=1 with x 0..4 and y 1..5. The 3×3 interior, x 1..3 by y 2..4, is
     * air, so the plan must hold 9 cells ringed by 16 Crystal Blocks. Every cell must then be a
     * portal owned by this receptacle.
     */
    @GameTest(template = "empty")
    public static void largeOpeningSurvivesAtomicActivation(GameTestHelper helper) {
        var level = helper.getLevel();
        for (int x = 0; x < 5; ++x)
            for (int y = 1; y < 6; ++y)
                if (x > 0 && x < 4 && y > 1 && y < 5)
                    level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)), Blocks.AIR.defaultBlockState(), 3);
                else level.setBlock(helper.absolutePos(new BlockPos(x, y, 1)),
                        ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        var holderPos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(holderPos, ModBlocks.BOOK_RECEPTACLE.get().defaultBlockState()
                .setValue(BookReceptacleBlock.FACING, Direction.NORTH), 3);
        var holder = (BookReceptacleBlockEntity) level.getBlockEntity(holderPos);
        holder.setBook(new ItemStack(ModItems.LINKING_BOOK.get()));
        var plan = planLoaded(level, holderPos);
        helper.assertValueEqual(plan.portalCells().size(), 9, "The large frame has a 3×3 opening");
        helper.assertTrue(CrystalPortalNetwork.activate(level, holderPos, plan),
                "The complete opening must activate");
        for (BlockPos pos : plan.portalCells())
            helper.assertTrue(level.getBlockState(pos).is(ModBlocks.CRYSTAL_PORTAL.get())
                    && level.getBlockEntity(pos) instanceof CrystalPortalBlockEntity portal
                    && holderPos.equals(portal.receptacle()),
                    "Activation must retain every cell with the same book holder");

        CrystalPortalNetwork.setLiveView(level, plan, true);
        // Each cell entity is loaded from an empty tag, leaving it no saved `Receptacle` entry.
        // `recoverSavedOwners` must then restore every pointer from the standing surface.
        for (BlockPos pos : plan.portalCells())
            ((CrystalPortalBlockEntity) level.getBlockEntity(pos))
                    .loadWithComponents(new CompoundTag(), level.registryAccess());
        helper.assertTrue(CrystalPortalNetwork.recoverSavedOwners(level, holderPos),
                "An intact saved surface can recover its lost holder pointers without placing blocks");
        for (BlockPos pos : plan.portalCells()) {
            var portal = (CrystalPortalBlockEntity) level.getBlockEntity(pos);
            helper.assertValueEqual(portal.receptacle(), holderPos,
                    "Every recovered cell must point to the book holder");
        }
        helper.succeed();
    }

    /**
     * `blocked(5L, -1L)` checks raw tick values, where -1 stands for no earlier use. After
     * `mark(first, 100L)`, the time 105 is blocked for `first` but not for `second`. `clear()`
     * then drops every mark, so `first` is free again at 105.
     */
    @GameTest(template = "empty")
    public static void portalCooldownIsIndependentAndSessionOnly(GameTestHelper helper) {
        var first = helper.makeMockServerPlayerInLevel();
        var second = helper.makeMockServerPlayerInLevel();
        helper.assertTrue(!PortalTravelCooldown.blocked(5L, -1L),
                "A player with no prior portal use must link immediately");
        PortalTravelCooldown.mark(first, 100L);
        helper.assertTrue(PortalTravelCooldown.blocked(first, 105L)
                && !PortalTravelCooldown.blocked(second, 105L),
                "One player's loop protection must not block another player");
        PortalTravelCooldown.clear();
        helper.assertTrue(!PortalTravelCooldown.blocked(first, 105L),
                "A new server session must never inherit a saved portal cooldown");
        helper.succeed();
    }

    /**
     * Frame scanning can reach blocks in neighbouring chunks, so the holder's chunk and its 8
     * neighbours are loaded first, 9 chunks in all. Shifting right by 4 gives the 16-block chunk
     * coordinate and rounds down for negative values. For example, x=37 gives chunk 2 and loads
     * chunks 1..3, and x=-1 gives chunk -1.
     */
    private static CrystalPortalNetwork.Plan planLoaded(ServerLevel level, BlockPos holderPos) {
        int chunkX = holderPos.getX() >> 4;
        int chunkZ = holderPos.getZ() >> 4;
        for (int x = chunkX - 1; x <= chunkX + 1; ++x)
            for (int z = chunkZ - 1; z <= chunkZ + 1; ++z) level.getChunk(x, z);
        return CrystalPortalNetwork.plan(level, holderPos);
    }
}
