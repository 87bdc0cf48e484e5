/*
 * Runs server-side game tests against the writing desk block, its block entity and its menu, each
 * test asserting through GameTestHelper inside an empty template. Most tests place a desk, fill
 * its slots directly and then drive a WritingDeskMenu with a mock server player through
 * clickMenuButton, quickMoveStack and clicked. The desk slots are tabs 0 to 87, the ink vial at
 * 88, the returned bottle at 89 and paper at 90. In the menu, slot 92 is the copy output and slot
 * 93 is player inventory slot 9. Persistence checks round-trip the entity through
 * saveWithoutMetadata and loadWithComponents into a fresh instance and compare the result.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.block.WritingDeskBlock;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingDeskCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Groups these tests under the rivencraft_archive_desk namespace; with prefixing turned off,
 * template = "empty" names the structure as written instead of with the class name prepended.
 */
@GameTestHolder("rivencraft_archive_desk")
@PrefixGameTestTemplate(false)
public final class WritingDeskGameTests {
    /**
     * Holds only static test methods, so no instance is ever needed.
     */
    private WritingDeskGameTests() {
    }

    /**
     * Round-trips a desk that was never placed in the world through NBT, checking that a tab slot,
     * the ink slot, the paper slot and the active collection index all reach a second, independent
     * entity.
     */
    @GameTest(template = "empty")
    public static void inventoryAndActiveCollectionPersist(GameTestHelper helper) {
        // The relative cell (1,1,1) is turned into world coordinates inside this test's own
        // structure, so tests placed side by side do not share blocks.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        // Built directly instead of through setBlock, so no level is attached and only the
        // entity's own save and load code is exercised.
        WritingDeskBlockEntity original = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        original.setItem(0, new ItemStack(ModItems.NOTEBOOK.get()));
        // The assertions below require this vial to still sit in slot 88 after reload, whereas on
        // placed desks the same setItem turns the vial into ink at once.
        original.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        original.setItem(90, new ItemStack(Items.PAPER, 12));
        // Index 2 is the third tab; a fresh desk reports 0, so keeping 2 shows the value really
        // came from the tag.
        original.setActiveCollection(2);

        // saveWithoutMetadata writes the entity's own data without position or type id, which is
        // all loadWithComponents needs on an entity already built at the same position.
        CompoundTag saved = original.saveWithoutMetadata(helper.getLevel().registryAccess());
        WritingDeskBlockEntity restored = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        // Loading into a fresh entity instead of the original proves the values come from the tag
        // and not from leftover fields.
        restored.loadWithComponents(saved, helper.getLevel().registryAccess());

        helper.assertTrue(restored.getItem(0).is(ModItems.NOTEBOOK.get()),
                "Notebook lost on save/load");
        helper.assertTrue(restored.getItem(88).is(ModItems.INK_VIAL.get()),
                "Ink lost on save/load");
        helper.assertValueEqual(restored.getItem(90).getCount(), 12,
                "Pages lost on save/load");
        helper.assertValueEqual(restored.activeCollection(), 2,
                "Active collection lost on save/load");
        helper.succeed();
    }

    /**
     * Checks that replacing a placed desk with air spills its inventory as item entities exactly
     * once, and that the vial, already turned into ink on insertion, comes back as a glass bottle
     * and not as a vial.
     */
    @GameTest(template = "empty")
    public static void breakingDeskDropsItsStoredItemsOnce(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        BlockPos pos = helper.absolutePos(relative);
        // Flag 3 both notifies neighbours and sends the change to clients, the usual pair for a
        // normal placement; the block entity is created by this call, which is why the cast below
        // finds it.
        helper.getLevel().setBlock(pos, ModBlocks.WRITING_DESK.get().defaultBlockState(), 3);
        WritingDeskBlockEntity desk =
                (WritingDeskBlockEntity) helper.getLevel().getBlockEntity(pos);

        desk.setItem(0, new ItemStack(ModItems.NOTEBOOK.get()));
        // On a placed desk this vial is converted into 16 ink straight away and its bottle moved
        // to slot 89, so the drops are expected to hold a bottle instead of a vial.
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        desk.setItem(90, new ItemStack(Items.PAPER, 12));
        // Setting air instead of calling destroyBlock still has to spill the stored stacks; the
        // desk item itself is not counted by this test.
        helper.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        // Inflating the desk's cell by 2 catches the item entities spawned around it.
        var drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(pos).inflate(2.0)
        );
        // Each total sums counts over every matching entity, so a stack dropped twice would show
        // as 2 notebooks or 24 paper and fail the equality checks.
        int notebooks = drops.stream()
                .filter(entity -> entity.getItem().is(ModItems.NOTEBOOK.get()))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        int bottles = drops.stream()
                .filter(entity -> entity.getItem().is(Items.GLASS_BOTTLE))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        int pages = drops.stream()
                .filter(entity -> entity.getItem().is(Items.PAPER))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();

        helper.assertValueEqual(notebooks, 1, "Notebook must drop exactly once");
        helper.assertValueEqual(bottles, 1,
                "Consumed vial must return one glass bottle on break");
        helper.assertValueEqual(pages, 12, "Pages must drop without loss");
        helper.succeed();
    }

    /**
     * Drives the menu as a player would: picks a tab through a button id, shift-clicks 12 paper
     * into the desk and back out, and confirms the menu stops being valid once the block is gone.
     */
    @GameTest(template = "empty")
    public static void menuTransfersWithoutDuplicationAndClosesWhenReplaced(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.WRITING_DESK.get().defaultBlockState(), 3);
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // The mock player is a real ServerPlayer in the level; moving it to the centre of the
        // desk's block keeps it within reach for stillValid.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        // Player inventory slot 9 is the first main-inventory slot after the hotbar; in this menu
        // it appears as menu slot 93.
        player.getInventory().setItem(9, new ItemStack(Items.PAPER, 12));

        // Container id 1 is arbitrary since no client listens; the menu acts on the desk entity
        // itself, so its effects can be read straight off desk.
        WritingDeskMenu menu = new WritingDeskMenu(1, player.getInventory(), desk);
        helper.assertTrue(menu.stillValid(player),
                "Placed desk must keep its menu valid");
        // Button id 3 selects tab index 3, as the following activeCollection check shows; the same
        // pattern holds up to 87 in the tab group test.
        helper.assertTrue(menu.clickMenuButton(player, 3),
                "Active collection control must accept a valid tab");
        helper.assertValueEqual(desk.activeCollection(), 3,
                "Selected tab must be stored on the desk");

        // Shift-clicking menu slot 93 routes all 12 paper into desk slot 90, the paper slot, and
        // not into a tab.
        menu.quickMoveStack(player, 93);
        helper.assertValueEqual(desk.getItem(90).getCount(), 12,
                "Shift-click must deposit all pages");
        helper.assertTrue(player.getInventory().getItem(9).isEmpty(),
                "Shift-click must consume player source stack");
        // Menu slot 90 is the desk's paper slot, so for the desk's own slots menu and desk indices
        // coincide here.
        menu.quickMoveStack(player, 90);
        helper.assertTrue(desk.getItem(90).isEmpty(),
                "Shift-click must empty desk source slot");

        // Paper may come back into any free slot, so the total is summed over the whole main
        // inventory list instead of reading slot 9 alone.
        int total = player.getInventory().items.stream()
                .filter(stack -> stack.is(Items.PAPER))
                .mapToInt(ItemStack::getCount)
                .sum();
        helper.assertValueEqual(total, 12,
                "Round-trip must not lose or duplicate pages");

        // Removing the block is enough for stillValid to turn false even though the menu object
        // and the player's position are unchanged.
        helper.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        helper.assertFalse(menu.stillValid(player),
                "Removed desk must invalidate menu");
        helper.succeed();
    }

    /**
     * Walks one vial's ink through two copies: inserting the vial fills the meter to 16 and
     * returns a bottle, each taken copy costs one paper and one ink, the source page stays in its
     * tab, and the remaining 14 ink survives a save and reload.
     */
    @GameTest(template = "empty")
    public static void takingCopySpendsPaperAndOneInkThenReturnsGlassBottle(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // Tab 0, the default active tab, holds the only page, so it is the one previewed; storing
        // a copy keeps source free as an independent reference.
        ItemStack source = terrainPage();
        desk.setItem(0, source.copy());
        desk.setItem(90, new ItemStack(Items.PAPER, 2));
        // Inserting the vial into an empty meter converts it at once: slot 88 empties, the meter
        // reads 16 and slot 89 gets a glass bottle, as the later assertions confirm.
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        // The preview is read after broadcastChanges; output slot 92 then offers a copy while
        // paper is still 2, so showing a preview spends nothing.
        menu.broadcastChanges();
        int output = 92;
        helper.assertTrue(menu.getSlot(output).getItem().is(ModItems.PAGE.get()),
                "A source page with paper and ink must preview one copy");
        helper.assertValueEqual(desk.getItem(90).getCount(), 2,
                "Previewing must not consume paper");
        helper.assertValueEqual(
                desk.inkRemaining(),
                16,
                "Inserting a vial must fill the empty bar before copying"
        );

        // A PICKUP click with button 0 on the output puts the result on the cursor, and taking it
        // is what charges one paper (2 to 1) and one ink (16 to 15).
        menu.clicked(output, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(ModItems.PAGE.get()),
                "Taking result must give the copied page");
        helper.assertValueEqual(desk.getItem(90).getCount(), 1,
                "Taking a copy must consume one paper");
        helper.assertValueEqual(
                desk.inkRemaining(),
                15,
                "First copy must consume one ink"
        );
        // The vial was consumed at insertion, before any copy, so slot 88 is already empty and
        // slot 89 holds its single bottle.
        helper.assertTrue(desk.getItem(88).isEmpty(),
                "Refill must consume one vial");
        helper.assertTrue(desk.getItem(89).is(Items.GLASS_BOTTLE),
                "Refill must return a vanilla glass bottle");
        helper.assertTrue(desk.getItem(0).is(ModItems.PAGE.get()),
                "Source page must remain untouched");

        // quickMoveStack returns the stack it moved, here the second copy from the same fill,
        // taking paper from 1 to 0 and ink from 15 to 14 while slot 89 stays at one bottle.
        helper.assertTrue(menu.quickMoveStack(player, output).is(ModItems.PAGE.get()),
                "A second copy must remain available from the same ink fill");
        helper.assertTrue(desk.getItem(90).isEmpty(),
                "Two copies must consume exactly two paper");
        helper.assertValueEqual(
                desk.inkRemaining(),
                14,
                "Two copies must spend exactly two of sixteen ink"
        );
        helper.assertValueEqual(desk.getItem(89).getCount(), 1,
                "A second copy must not consume another vial");

        // Ink is a counter and not a slot, so it needs its own entry in the saved tag for 14 to
        // come back.
        CompoundTag saved = desk.saveWithoutMetadata(helper.getLevel().registryAccess());
        WritingDeskBlockEntity restored = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        restored.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertValueEqual(
                restored.inkRemaining(),
                14,
                "Ink meter must persist across saves"
        );
        helper.succeed();
    }

    /**
     * Shows refill takes one vial per empty meter: of two vials inserted, exactly one converts at
     * once, and the other stays put while the meter is full, even after game ticks pass.
     */
    @GameTest(template = "empty")
    public static void emptyDeskInkBarRefillsWithoutCopying(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // A stack of 2 in the ink slot; the refill takes only one, leaving a count of 1.
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get(), 2));

        helper.assertValueEqual(
                desk.inkRemaining(),
                16,
                "Inserting a vial must refill immediately"
        );
        helper.assertValueEqual(desk.getItem(88).getCount(), 1,
                "Refill must consume exactly one vial");
        helper.assertTrue(desk.getItem(89).is(Items.GLASS_BOTTLE),
                "Refill must put a vanilla glass bottle in the return slot");
        // Waiting two ticks gives any per-tick desk logic a chance to run; with the meter at 16
        // the second vial and the single bottle must stay as they are.
        helper.runAfterDelay(2L, () -> {
            helper.assertValueEqual(
                    desk.inkRemaining(),
                    16,
                    "Full bar must not refill again"
            );
            helper.assertValueEqual(desk.getItem(88).getCount(), 1,
                    "Full bar must leave the second vial untouched");
            helper.assertValueEqual(desk.getItem(89).getCount(), 1,
                    "Full bar must not create another bottle");
            // succeed is called inside the delayed task so the test does not finish before these
            // later checks run.
            helper.succeed();
        });
    }

    /**
     * Shows refill needs room for its returned bottle: with slot 89 holding a full stack of 64 the
     * vial waits, and freeing one bottle lets it convert at once.
     */
    @GameTest(template = "empty")
    public static void emptyDeskInkBarWaitsForBottleSpace(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // The bottle slot is filled before the vial arrives, so the insertion finds no room for a
        // returned bottle and the meter stays at 0.
        desk.setItem(89, new ItemStack(Items.GLASS_BOTTLE, 64));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        helper.assertValueEqual(
                desk.inkRemaining(),
                0,
                "Full bottle slot must block automatic refill"
        );
        helper.assertTrue(desk.getItem(88).is(ModItems.INK_VIAL.get()),
                "Blocked refill must preserve the vial");
        helper.assertValueEqual(desk.getItem(89).getCount(), 64,
                "Blocked refill must preserve the bottle stack");

        // removeItem alone, with no tick or menu involved, re-runs the refill check; 64 minus 1
        // leaves 63, and the returned bottle brings the stack back to 64.
        desk.removeItem(89, 1);
        helper.assertValueEqual(
                desk.inkRemaining(),
                16,
                "Removing a bottle must immediately permit refill"
        );
        helper.assertTrue(desk.getItem(88).isEmpty(),
                "Refill must consume the waiting vial");
        helper.assertValueEqual(desk.getItem(89).getCount(), 64,
                "Refill must return one glass bottle to the available space");
        helper.succeed();
    }

    /**
     * Checks that a shift-click copy is refused, spending nothing, while the waiting vial cannot
     * refill for lack of bottle space, and that it works once a bottle is removed, delivering
     * exactly one page.
     */
    @GameTest(template = "empty")
    public static void shiftClickCopiesOnlyWhenResourcesAndBottleSpaceExist(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        desk.setItem(0, terrainPage());
        desk.setItem(90, new ItemStack(Items.PAPER, 2));
        // As in the previous test, the full bottle stack keeps the vial unconverted, so the meter
        // is still 0 when the menu opens.
        desk.setItem(89, new ItemStack(Items.GLASS_BOTTLE, 64));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int output = 92;

        // With no ink and no way to refill, shift-clicking the output returns an empty stack and
        // paper stays at 2.
        helper.assertTrue(menu.quickMoveStack(player, output).isEmpty(),
                "Full bottle return must block refill without consuming supplies");
        helper.assertValueEqual(desk.getItem(90).getCount(), 2,
                "Blocked copy must leave paper untouched");
        // Freeing one bottle lets the vial fill the meter to 16, so the next shift-click can spend
        // one paper (2 to 1) and one ink (16 to 15).
        desk.removeItem(89, 1);

        ItemStack copied = menu.quickMoveStack(player, output);
        helper.assertTrue(copied.is(ModItems.PAGE.get()),
                "Shift-click must transfer one copy");
        helper.assertValueEqual(desk.getItem(90).getCount(), 1,
                "Shift-click must consume one paper");
        helper.assertValueEqual(
                desk.inkRemaining(),
                15,
                "Shift-click must consume one ink"
        );
        // Pages are counted across the whole main inventory, so one shift-click must yield a
        // single copy and not a stack made from both sheets of paper.
        int copies = player.getInventory().items.stream()
                .filter(stack -> stack.is(ModItems.PAGE.get()))
                .mapToInt(ItemStack::getCount)
                .sum();
        helper.assertValueEqual(copies, 1,
                "Shift-click must give exactly one page");
        helper.succeed();
    }

    /**
     * Shows the preview follows the selected position inside a notebook: with position 0 empty no
     * copy shows, and selecting the populated second position makes one appear.
     */
    @GameTest(template = "empty")
    public static void selectedNotebookPageControlsCopyPreview(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
        // The contents list keeps an explicit EMPTY at index 0, so the notebook has a gap before
        // its only page at index 1.
        notebook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(ItemStack.EMPTY, terrainPage()))
        );
        desk.setItem(0, notebook);
        // One paper and one vial are enough for a single copy, so only the selected position
        // decides whether the preview is empty.
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int output = 92;
        menu.broadcastChanges();
        helper.assertTrue(menu.getSlot(output).getItem().isEmpty(),
                "An empty selected position must not create a copy");
        // 129 is the button id this test uses for the second page; a true result means the desk
        // accepted that selection and the next broadcast shows a copy.
        helper.assertTrue(menu.clickMenuButton(player, 129),
                "Second page selection must be accepted");
        menu.broadcastChanges();
        helper.assertTrue(menu.getSlot(output).getItem().is(ModItems.PAGE.get()),
                "Selecting the populated page must show a copy");
        helper.succeed();
    }

    /**
     * Two menus for two players share one desk with one sheet of paper; only the first shift-click
     * on the output may copy, and neither the other viewer nor a repeat by the first can spend
     * that sheet again.
     */
    @GameTest(template = "empty")
    public static void twoViewersCannotTakeTheSameLastSheet(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        desk.setItem(0, terrainPage());
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer first = helper.makeMockServerPlayerInLevel();
        ServerPlayer second = helper.makeMockServerPlayerInLevel();
        first.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        second.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu firstMenu = new WritingDeskMenu(
                1,
                first.getInventory(),
                desk
        );
        // A separate container id keeps the menus distinct while both point at the same entity, so
        // paper and ink are shared and each menu has its own output slot.
        WritingDeskMenu secondMenu = new WritingDeskMenu(
                2,
                second.getInventory(),
                desk
        );
        int output = 92;

        // Both menus compute a preview before either takes it, so both have seen a copy on offer;
        // what counts is the state at the moment of taking.
        firstMenu.broadcastChanges();
        secondMenu.broadcastChanges();
        helper.assertTrue(
                firstMenu.quickMoveStack(first, output).is(ModItems.PAGE.get()),
                "First viewer should take the last available copy"
        );
        // The second viewer's preview was built while paper was still 1; its empty result shows
        // the take re-checks the desk's current paper instead of trusting the earlier preview.
        helper.assertTrue(
                secondMenu.quickMoveStack(second, output).isEmpty(),
                "Second viewer must not copy the already-consumed paper"
        );
        helper.assertTrue(
                firstMenu.quickMoveStack(first, output).isEmpty(),
                "Replaying the first viewer's output request must not make another page"
        );
        helper.assertTrue(desk.getItem(90).isEmpty(),
                "Shared desk must spend paper only once");
        helper.succeed();
    }

    /**
     * Sends button ids a client could fabricate and checks each is refused without spending paper
     * or moving the source page, then removes the block and checks the stale menu refuses both
     * selection and output actions.
     */
    @GameTest(template = "empty")
    public static void forgedDeskSelectionsAndStaleMenuCannotCopy(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        desk.setItem(0, terrainPage());
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int output = 92;

        // The test treats 1511 as an unknown catalog index and 32795 as a page address that does
        // not exist; both must return false.
        helper.assertFalse(menu.clickMenuButton(player, 1511),
                "A fabricated catalog index must be rejected");
        helper.assertFalse(menu.clickMenuButton(player, 32795),
                "A fabricated page address must be rejected");
        // extractPageButtonId(0, 0, 90) asks to drag tab 0's page into desk slot 90, the paper
        // slot, which is not a valid destination.
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 0, 90)
                ),
                "A page cannot be extracted into a material slot");
        helper.assertValueEqual(desk.getItem(90).getCount(), 1,
                "Forged actions must not spend paper");
        helper.assertTrue(desk.getItem(0).is(ModItems.PAGE.get()),
                "Forged actions must not remove the source");

        // The menu object keeps its desk reference after the block is gone, so both the button
        // path and the shift-click path must refuse on their own.
        helper.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        helper.assertFalse(menu.clickMenuButton(player, 0),
                "A stale menu must reject selection packets");
        helper.assertTrue(menu.quickMoveStack(player, output).isEmpty(),
                "A stale menu must reject output packets");
        helper.succeed();
    }

    /**
     * Checks that WritingDeskCatalog.available lists a symbol found both as a loose page and
     * inside a notebook only once, that the menu selects catalog entries by button id, and that
     * emptying the tabs clears both the catalog and the preview.
     */
    @GameTest(template = "empty")
    public static void catalogAggregatesKnownSymbolsAcrossCollections(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );

        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ResourceLocation known = ResourceLocation.parse("rivencraft:terrain/standard");
        // The loose page and the notebook's page carry the same SymbolReference, so the catalog
        // meets one symbol twice.
        ItemStack page = PageItem.createSymbolPage(new SymbolReference(known));
        ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
        notebook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(page.copy()))
        );
        desk.setItem(0, page);
        desk.setItem(1, notebook);

        // available(desk) must yield a single entry, and getFirst on that list gives the
        // SymbolReference whose id is compared with the parsed location.
        helper.assertValueEqual(
                WritingDeskCatalog.available(desk).size(),
                1,
                "Duplicate symbols across loose pages and notebooks must appear once"
        );
        helper.assertValueEqual(
                WritingDeskCatalog.available(desk).getFirst().id(),
                known,
                "Catalog must retain the authoritative symbol ID"
        );

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );

        // With only one catalog entry, the test expects 512 to select it and the neighbouring id
        // 513 to fall outside the catalog.
        helper.assertFalse(
                menu.clickMenuButton(player, 513),
                "Out-of-range catalog index must be rejected"
        );
        helper.assertTrue(
                menu.clickMenuButton(player, 512),
                "Known catalog symbol must be selectable"
        );
        // Paper and ink are added only after the catalog choice, showing the selection is kept
        // until materials arrive and then drives the preview.
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        menu.broadcastChanges();
        helper.assertTrue(
                menu.getSlot(92).getItem().is(ModItems.PAGE.get()),
                "Catalog selection must preview a copy of the known symbol"
        );

        // Clearing both tabs removes every source of the symbol; after broadcastChanges the
        // viewer's catalog is empty and slot 92 no longer offers a copy.
        desk.setItem(0, ItemStack.EMPTY);
        desk.setItem(1, ItemStack.EMPTY);
        menu.broadcastChanges();
        helper.assertTrue(menu.catalog().isEmpty(),
                "Removed sources must invalidate catalog for the viewer");
        helper.assertTrue(
                menu.getSlot(92).getItem().isEmpty(),
                "Removed sources must invalidate the copy output"
        );
        helper.succeed();
    }

    /**
     * Fills every player inventory slot with full cobblestone stacks so a shift-clicked copy has
     * nowhere to go, and checks the refusal leaves the paper and the freshly filled meter
     * untouched.
     */
    @GameTest(template = "empty")
    public static void fullInventoryCannotConsumeCopyMaterials(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        desk.setItem(0, terrainPage());
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        // Slots 0 to 35 cover the hotbar and main inventory; each holds 64 cobblestone, so no slot
        // can take a page or merge with one.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int output = 92;

        helper.assertTrue(menu.quickMoveStack(player, output).isEmpty(),
                "Full inventory must reject shift-click copy");
        helper.assertValueEqual(desk.getItem(90).getCount(), 1,
                "Rejected copy must preserve paper");
        helper.assertValueEqual(
                desk.inkRemaining(),
                16,
                "Rejected copy must preserve the filled ink meter"
        );
        // The vial was used up when inserted, before the menu opened, so an empty slot 88 is
        // expected although no copy happened.
        helper.assertTrue(desk.getItem(88).isEmpty(),
                "The vial should already have refilled the empty meter");
        helper.succeed();
    }

    /**
     * Places a north-facing desk through setPlacedBy so it claims the block to its east as an
     * extension, checks that only the controller holds a block entity, then breaks the extension
     * and expects the controller gone with one desk item and the 7 stored paper dropped once.
     */
    @GameTest(template = "empty")
    public static void twoBlockDeskSharesOneInventoryAndBreaksTogether(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        WritingDeskBlock block = (WritingDeskBlock) ModBlocks.WRITING_DESK.get();
        BlockState state = block.defaultBlockState()
                .setValue(WritingDeskBlock.FACING, Direction.NORTH);
        helper.getLevel().setBlock(pos, state, 3);
        // setBlock does not run item-placement callbacks, so setPlacedBy is invoked directly with
        // no placer entity; this is the call that creates the east-side extension.
        block.setPlacedBy(
                helper.getLevel(),
                pos,
                state,
                null,
                new ItemStack(block)
        );

        // For the north facing set above, the extension is expected one block east of the
        // controller.
        BlockPos extension = pos.relative(Direction.EAST);
        helper.assertTrue(helper.getLevel().getBlockState(extension).is(block),
                "Placing a desk must reserve the adjacent second block");
        helper.assertTrue(
                helper.getLevel().getBlockState(extension)
                        .getValue(WritingDeskBlock.EXTENSION),
                "Adjacent half must be marked as an extension"
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // Only the controller owns a block entity, so the inventory exists once and can only spill
        // once.
        helper.assertTrue(helper.getLevel().getBlockEntity(extension) == null,
                "Extension must not duplicate the inventory");
        desk.setItem(90, new ItemStack(Items.PAPER, 7));

        // destroyBlock with drops enabled is aimed at the extension only; the controller's removal
        // and the spilling of its stored paper have to follow from the desk's own handling.
        helper.getLevel().destroyBlock(extension, true);
        helper.assertTrue(helper.getLevel().getBlockState(pos).isAir(),
                "Breaking the extension must remove the controller");
        // A radius of 3 around the controller covers both halves and the items spilled from them.
        var drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(pos).inflate(3.0)
        );
        int desks = drops.stream()
                .filter(entity -> entity.getItem().is(block.asItem()))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        int paper = drops.stream()
                .filter(entity -> entity.getItem().is(Items.PAPER))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        helper.assertValueEqual(desks, 1,
                "Breaking either half must drop one desk");
        helper.assertValueEqual(paper, 7,
                "Breaking either half must drop stored paper once");
        helper.succeed();
    }

    /**
     * Mirror of the previous test: breaking the controller must clear the east extension and still
     * give a single desk item, not one per half.
     */
    @GameTest(template = "empty")
    public static void breakingControllerRemovesExtensionWithoutDuplicateDesk(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        WritingDeskBlock block = (WritingDeskBlock) ModBlocks.WRITING_DESK.get();
        BlockState state = block.defaultBlockState()
                .setValue(WritingDeskBlock.FACING, Direction.NORTH);
        helper.getLevel().setBlock(pos, state, 3);
        block.setPlacedBy(helper.getLevel(), pos, state, null, new ItemStack(block));
        BlockPos extension = pos.relative(Direction.EAST);

        helper.getLevel().destroyBlock(pos, true);
        helper.assertTrue(helper.getLevel().getBlockState(extension).isAir(),
                "Breaking the controller must remove the extension");
        var drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(pos).inflate(3.0)
        );
        int desks = drops.stream()
                .filter(entity -> entity.getItem().is(block.asItem()))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        helper.assertValueEqual(desks, 1,
                "Controller break must drop exactly one desk");
        helper.succeed();
    }

    /**
     * canOcclude being false on the default state keeps the renderer from culling faces of
     * neighbouring blocks seen through the desk.
     */
    @GameTest(template = "empty")
    public static void openDeskDoesNotOccludeTerrain(GameTestHelper helper) {
        helper.assertFalse(
                ((WritingDeskBlock) ModBlocks.WRITING_DESK.get())
                        .defaultBlockState()
                        .canOcclude(),
                "Open shelves must not cull terrain behind the desk"
        );
        helper.succeed();
    }

    /**
     * Checks a selection made through the ALL view: a position empty in the addressed tab is
     * refused, a populated page in another tab is accepted and previewed as an exact copy, and the
     * desk's active tab stays 0.
     */
    @GameTest(template = "empty")
    public static void allPagesSelectionUsesTheRequestedPhysicalTab(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);

        // Tab 0 holds a link panel and tab 1 a notebook whose only page sits at index 1 behind an
        // empty index 0.
        ItemStack first = PageItem.createLinkPanelPage();
        ItemStack second = PageItem.createSymbolPage(
                new SymbolReference(ResourceLocation.parse(
                        "rivencraft:terrain/standard"
                ))
        );
        desk.setItem(0, first);
        ItemStack notebook = new ItemStack(ModItems.NOTEBOOK.get());
        notebook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(ItemStack.EMPTY, second))
        );
        desk.setItem(1, notebook);
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        // 33272 and 33021 are the ALL-view ids this test uses; the first addresses an empty
        // position and must be refused, the second the notebook page and must be accepted.
        int allFirstPage = 33272;
        helper.assertFalse(menu.clickMenuButton(player, allFirstPage),
                "ALL view must reject empty cross-tab positions");
        helper.assertTrue(menu.clickMenuButton(player, 33021),
                "ALL view must accept the populated second tab page");
        // ItemStack.matches compares item, count and components, so the preview must be an exact
        // copy of the selected page, read here without an extra broadcastChanges.
        helper.assertTrue(
                ItemStack.matches(
                        menu.getSlot(92).getItem(),
                        second
                ),
                "Copy preview must match the physical page selected from the other tab"
        );
        helper.assertValueEqual(desk.activeCollection(), 0,
                "Selecting from ALL must not silently change the active tab");
        helper.succeed();
    }

    /**
     * Shows the menu exposes tabs four at a time per viewer: buttons 90 and 91 step back and
     * forward, hidden tab slots refuse clicks and shift-clicks, shift-clicks into the desk fill
     * the visible group, the last group starts at 84, and tab 87 can be selected and copied from.
     */
    @GameTest(template = "empty")
    public static void tabGroupsCycleByFourAndProtectHiddenSlots(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        // A second menu on the same desk, opened with the same player's inventory, only serves to
        // show that the visible group belongs to each menu.
        WritingDeskMenu otherViewer = new WritingDeskMenu(
                2,
                player.getInventory(),
                desk
        );

        // Stepping back from the first group leaves it at 0 instead of wrapping to the last group.
        menu.clickMenuButton(player, 90);
        helper.assertValueEqual(menu.firstVisibleTab(), 0,
                "Previous must stop at tabs 1-4");
        menu.clickMenuButton(player, 91);
        helper.assertValueEqual(menu.firstVisibleTab(), 4,
                "Next must show tabs 5-8");
        helper.assertValueEqual(otherViewer.firstVisibleTab(), 0,
                "Cycling must not move another viewer's slots");
        // After moving to the group starting at 4, menu slot 0 is inactive and slot 4 active; slot
        // indices stay tied to tab numbers and only their visibility changes.
        helper.assertFalse(menu.getSlot(0).isActive(),
                "Earlier tab slots must be hidden");
        helper.assertTrue(menu.getSlot(4).isActive(),
                "New group's slots must be interactive");

        // A notebook put directly into hidden tab 0 must be unreachable through this menu: the
        // pickup leaves the cursor empty and the shift-click returns empty.
        desk.setItem(0, new ItemStack(ModItems.NOTEBOOK.get()));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().isEmpty(),
                "Hidden slot clicks must not take items");
        helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty(),
                "Hidden shift-click must be rejected");

        player.getInventory().setItem(9, new ItemStack(ModItems.NOTEBOOK.get()));
        int firstVisiblePlayerSlot = 93;
        // Shift-clicking from the player's first inventory slot sends the notebook to tab 4, the
        // first tab of the group now shown.
        menu.quickMoveStack(player, firstVisiblePlayerSlot);
        helper.assertTrue(
                desk.getItem(4).is(ModItems.NOTEBOOK.get()),
                "Shift-click must use the visible group"
        );

        // Twenty presses already take the group from 4 to 84, the start of the last tabs 84 to 87,
        // so the remaining ten must leave it there.
        for (int i = 0; i < 30; i++) {
            menu.clickMenuButton(player, 91);
        }
        helper.assertValueEqual(menu.firstVisibleTab(), 84,
                "Last group must be tabs 85-88");
        // Button 87 selects the last tab; button 88 must fail because there are only 88 tabs,
        // numbered 0 to 87.
        helper.assertTrue(menu.clickMenuButton(player, 87),
                "Tab 88 must be selectable without page-ID collisions");
        helper.assertValueEqual(desk.activeCollection(), 87,
                "Tab 88 must become active");
        helper.assertFalse(menu.clickMenuButton(player, 88),
                "Tab 89 must not exist");

        // Desk slot 87 is the last tab, one below the ink slot at 88; a page there plus paper and
        // a vial lets the following ALL selection produce a copy.
        desk.setItem(87, terrainPage());
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        // 54692 is the ALL-view id this test uses for the page in tab 87; accepting it makes that
        // page the copy source for the output.
        helper.assertTrue(
                menu.clickMenuButton(player, 54692),
                "ALL must select a physical page from tab 88"
        );
        int output = 92;
        helper.assertTrue(
                menu.quickMoveStack(player, output).is(ModItems.PAGE.get()),
                "Tab 88's page must be copyable"
        );
        // From 84 one previous press lands on 80, confirming steps of four in both directions.
        menu.clickMenuButton(player, 90);
        helper.assertValueEqual(menu.firstVisibleTab(), 80,
                "Previous must move back four tabs");
        helper.succeed();
    }

    /**
     * Builds a tag in an older eight-slot layout and loads it into a new entity: tabs 0 to 3 stay
     * put, old slots 4 to 7 land in desk slots 88 to 91, ink and active tab carry over, and a
     * later save and reload of all 88 tabs keeps the migrated paper.
     */
    @GameTest(template = "empty")
    public static void oldDeskInventoryMigratesAndAll88TabsPersist(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Old layout as built here: slots 0 to 3 are tabs, 4 holds ink vials, 5 bottles, 6 paper
        // and 7 an output page.
        NonNullList<ItemStack> oldItems =
                NonNullList.withSize(8, ItemStack.EMPTY);
        oldItems.set(0, new ItemStack(ModItems.NOTEBOOK.get()));
        oldItems.set(3, PageItem.createLinkPanelPage());
        oldItems.set(4, new ItemStack(ModItems.INK_VIAL.get(), 2));
        oldItems.set(5, new ItemStack(Items.GLASS_BOTTLE, 3));
        oldItems.set(6, new ItemStack(Items.PAPER, 12));
        oldItems.set(7, PageItem.createLinkPanelPage());
        CompoundTag oldTag = new CompoundTag();
        // saveAllItems writes the eight stacks into the tag as a slot-indexed item list, the form
        // loadWithComponents reads below.
        ContainerHelper.saveAllItems(oldTag, oldItems, registries);
        // 7 ink differs from both 0 and 16, so a reset or an automatic refill on load would show
        // in the assertion.
        oldTag.putInt("InkRemaining", 7);
        oldTag.putInt("ActiveCollection", 3);

        WritingDeskBlockEntity desk = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        // No level is attached, as in the first test, so the index mapping has to happen during
        // loading itself.
        desk.loadWithComponents(oldTag, registries);

        // For each offset i from 0 to 3, old tab i stays at desk slot i, old slot 4 + i moves to
        // 88 + i and new tab 4 + i stays empty; for i = 2, paper from old slot 6 ends up in slot
        // 90.
        for (int mapped = 0; mapped < 4; mapped++) {
            helper.assertTrue(
                    ItemStack.matches(desk.getItem(mapped), oldItems.get(mapped)),
                    "Original tab must survive migration"
            );
            helper.assertTrue(
                    ItemStack.matches(desk.getItem(88 + mapped), oldItems.get(4 + mapped)),
                    "Original supplies and legacy output must survive migration"
            );
            helper.assertTrue(desk.getItem(4 + mapped).isEmpty(),
                    "Supplies must not be duplicated into new tabs");
        }
        helper.assertValueEqual(desk.inkRemaining(), 7,
                "Migration must preserve ink meter");
        helper.assertValueEqual(desk.activeCollection(), 3,
                "Migration must preserve active tab");

        // Every tab now holds a page, so each of the 88 must come back through the newer format.
        for (int tab = 0; tab < 88; tab++) {
            desk.setItem(tab, PageItem.createLinkPanelPage());
        }
        desk.setActiveCollection(87);
        WritingDeskBlockEntity restored = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        restored.loadWithComponents(desk.saveWithoutMetadata(registries), registries);
        for (int tab = 0; tab < 88; tab++) {
            helper.assertTrue(
                    restored.getItem(tab).is(ModItems.PAGE.get()),
                    "All 88 tab contents must survive save/load"
            );
        }
        helper.assertValueEqual(restored.activeCollection(), 87,
                "Tab 88 selection must survive save/load");
        // The 12 paper that migration placed in slot 90 must still be there after a tag written in
        // the new layout is read back.
        helper.assertValueEqual(restored.getItem(90).getCount(), 12,
                "Reload must not repeat migration");
        helper.succeed();
    }

    /**
     * Places the cursor stack onto notebook positions through button ids: one page per placement,
     * gaps kept, occupied or out-of-range positions refused, capacity reported per tab, non-page
     * items refused, and the placed pages saved with the notebook.
     */
    @GameTest(template = "empty")
    public static void surfacePlacesCarriedPagesWithoutLossOrOverwrite(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        desk.setItem(87, new ItemStack(ModItems.NOTEBOOK.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        // Three identical pages go into player slot 9; expectedPage is one of them and is used to
        // check that components survive placement.
        ItemStack held = terrainPage().copyWithCount(3);
        ItemStack expectedPage = held.copyWithCount(1);
        player.getInventory().setItem(9, held);
        // Clicking menu slot 93, which is player slot 9, picks up all three pages onto the cursor.
        menu.clicked(
                93,
                0,
                ClickType.PICKUP,
                player
        );

        // Placing by this id puts the page at index 26 of tab 87's notebook, so its list grows to
        // 27 entries with indices 0 to 25 left empty.
        int lastPosition = 87486;
        helper.assertTrue(menu.clickMenuButton(player, lastPosition),
                "Surface must place into final notebook position");
        helper.assertValueEqual(menu.getCarried().getCount(), 2,
                "Placing must consume exactly one held page");
        List<ItemStack> pages = desk.getItem(87)
                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                .pages();
        helper.assertValueEqual(pages.size(), 27,
                "Placement must preserve addressed position");
        helper.assertTrue(pages.get(0).isEmpty() && pages.get(25).isEmpty(),
                "Placement must preserve preceding gaps");
        helper.assertTrue(ItemStack.matches(pages.get(26), expectedPage),
                "Stored page must preserve components");
        // A second placement at the same id finds the position taken; it is refused and the cursor
        // keeps 2 pages.
        helper.assertFalse(menu.clickMenuButton(player, lastPosition),
                "Occupied position must not be overwritten");
        helper.assertValueEqual(menu.getCarried().getCount(), 2,
                "Rejected placement must preserve cursor");
        // 87712 is refused as lying outside the notebook's positions.
        helper.assertFalse(menu.clickMenuButton(player, 87712),
                "Out-of-range placement must be rejected");

        // pageCapacity reports 252 positions for a notebook tab, 0 for an empty tab and, once a
        // loose page is stored, 1 for that tab.
        helper.assertValueEqual(menu.pageCapacity(87), 252,
                "Notebook tab must expose normal notebook capacity");
        helper.assertValueEqual(menu.pageCapacity(0), 0,
                "Empty tab has no page storage");
        // The assertions pair 65536 and 65537 with tab 0: while empty it has nowhere to place, and
        // once it holds a loose page its single position is occupied and no second exists.
        helper.assertFalse(menu.clickMenuButton(player, 65536),
                "Empty tab must require a collection first");
        desk.setItem(0, terrainPage());
        helper.assertValueEqual(menu.pageCapacity(0), 1,
                "Loose page tab must expose exactly one position");
        helper.assertFalse(menu.clickMenuButton(player, 65536),
                "Loose page must not be replaced");
        helper.assertFalse(menu.clickMenuButton(player, 65537),
                "Loose page tab must not grow extra positions");
        helper.assertValueEqual(menu.getCarried().getCount(), 2,
                "Rejected placements must preserve cursor");
        // lastPosition - 1 and - 2 are neighbouring empty notebook positions; filling them spends
        // the last two held pages and leaves the cursor empty, giving the notebook 3 pages.
        helper.assertTrue(menu.clickMenuButton(player, lastPosition - 1),
                "A second empty notebook position must accept a page");
        helper.assertTrue(menu.clickMenuButton(player, lastPosition - 2),
                "A third empty notebook position must accept the last page");
        helper.assertTrue(menu.getCarried().isEmpty(),
                "Final placement must clear cursor");
        // A diamond on the cursor is not a page, so placement fails and the diamond stays held.
        menu.setCarried(new ItemStack(Items.DIAMOND));
        helper.assertFalse(menu.clickMenuButton(player, lastPosition - 3),
                "Non-page items must be rejected");
        helper.assertTrue(menu.getCarried().is(Items.DIAMOND),
                "Rejected item must remain held");

        WritingDeskBlockEntity restored = new WritingDeskBlockEntity(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState()
        );
        restored.loadWithComponents(
                desk.saveWithoutMetadata(helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess()
        );
        // pageCount counts occupied positions, here 3 even though the list has 27 entries with
        // gaps.
        helper.assertValueEqual(
                restored.getItem(87)
                        .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                        .pageCount(),
                3,
                "Placed pages must persist in the notebook"
        );
        helper.succeed();
    }

    /**
     * Checks panel drags built with movePageButtonId(source tab, source position, target tab,
     * target position): to an empty position, onto an occupied one as a swap, across notebooks, a
     * loose page into a notebook, and refusals for empty sources, no-op drags and drags while the
     * cursor holds an item.
     */
    @GameTest(template = "empty")
    public static void deskSurfaceDragMovesAndSwapsNotebookPages(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        // movingPage and terrain are separate but identical page stacks kept as references for the
        // ItemStack.matches checks.
        ItemStack movingPage = terrainPage();
        ItemStack terrain = terrainPage();
        ItemStack firstBook = new ItemStack(ModItems.NOTEBOOK.get());
        firstBook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(movingPage, terrain))
        );
        desk.setItem(0, firstBook);
        desk.setItem(1, new ItemStack(ModItems.NOTEBOOK.get()));
        desk.setItem(2, terrainPage());

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        // Position 26 lies well past the end of the two-entry list; the move must extend the list
        // instead of refusing.
        int moveToEmpty = WritingDeskMenu.movePageButtonId(0, 0, 0, 26);
        helper.assertTrue(menu.clickMenuButton(player, moveToEmpty),
                "Drag must move to a distant empty notebook position");
        List<ItemStack> pages = desk.getItem(0)
                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                .pages();
        helper.assertTrue(pages.get(0).isEmpty(),
                "Moving must clear the source position");
        helper.assertTrue(ItemStack.matches(pages.get(26), movingPage),
                "Moving must preserve page components");
        // Moving changes the layout but not the number of pages, so pageCount stays 2.
        helper.assertValueEqual(
                desk.getItem(0)
                        .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                        .pageCount(),
                2,
                "Moving must preserve total page count"
        );

        // Dragging position 26 onto occupied position 1 exchanges the two pages instead of
        // overwriting the one already there.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(0, 26, 0, 1)
                ),
                "Drag onto an occupied position must swap pages");
        pages = desk.getItem(0)
                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                .pages();
        helper.assertTrue(
                ItemStack.matches(pages.get(1), movingPage)
                        && ItemStack.matches(pages.get(26), terrain),
                "Swap must preserve both pages"
        );

        // Moving to position 5 of the empty notebook in tab 1 gives it contents and clears
        // position 1 of tab 0.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(0, 1, 1, 5)
                ),
                "Drag into another notebook must work");
        List<ItemStack> otherPages = desk.getItem(1)
                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                .pages();
        helper.assertTrue(
                ItemStack.matches(otherPages.get(5), movingPage)
                        && desk.getItem(0)
                        .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                        .pages()
                        .get(1)
                        .isEmpty(),
                "Cross notebook move must have one destination and no old source"
        );
        // Position 1 of tab 0 was just emptied, so a drag from it has nothing to move.
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(0, 1, 1, 6)
                ),
                "Dragging an empty source must be rejected");
        // Tab 2 holds a loose page, addressed as position 0, its only position.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(2, 0, 1, 6)
                ),
                "A loose page should move into a notebook position");
        helper.assertTrue(
                desk.getItem(2).isEmpty()
                        && desk.getItem(1)
                                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                                .pages()
                                .get(6)
                                .is(ModItems.PAGE.get()),
                "Moving a loose page must empty its tab without losing the item"
        );
        // Source and target are identical, so nothing would change and the drag is refused.
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(1, 5, 1, 5)
                ),
                "A no-op drag must be rejected");
        // With a diamond on the cursor the panel drag is refused and position 5 keeps its page.
        menu.setCarried(new ItemStack(Items.DIAMOND));
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(1, 5, 1, 6)
                ),
                "Held inventory items must not be moved by a panel drag");
        helper.assertTrue(
                ItemStack.matches(
                        desk.getItem(1)
                                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                                .pages()
                                .get(5),
                        movingPage
                ),
                "Rejected drags must leave notebook data intact"
        );
        helper.succeed();
    }

    /**
     * Checks extractPageButtonId(tab, position, destination), the destination being a menu slot or
     * -1 for the cursor: pages go to the cursor, an empty inventory slot, an empty tab as a loose
     * page, a notebook tab, or merge into a matching inventory stack, while an occupied cursor, an
     * occupied tab and the ink slot are refused.
     */
    @GameTest(template = "empty")
    public static void deskSurfaceDragExtractsPagesToInventoryAndTabs(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ItemStack page = terrainPage();
        ItemStack source = new ItemStack(ModItems.NOTEBOOK.get());
        // Six identical pages fill positions 0 to 5, one for each extraction attempted below;
        // after five succeed, one remains.
        source.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(
                        page,
                        page,
                        page,
                        page,
                        page,
                        page
                ))
        );
        desk.setItem(0, source);
        ItemStack otherBook = new ItemStack(ModItems.NOTEBOOK.get());
        ItemStack terrain = PageItem.createSymbolPage(
                new SymbolReference(ResourceLocation.parse(
                        "rivencraft:terrain/standard"
                ))
        );
        otherBook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(terrain))
        );
        desk.setItem(2, otherBook);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        // Two matching pages in player slot 10, which is menu slot 94, are the merge target later
        // on.
        player.getInventory().setItem(10, page.copyWithCount(2));
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int inventoryStart = 93;

        // Destination -1 sends position 0 to the cursor.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 0, -1)
                ),
                "Dropping away from a slot must return the page to the cursor");
        helper.assertTrue(ItemStack.matches(menu.getCarried(), page),
                "Cursor must hold the original page item");
        // While the cursor holds that page, a further extraction is refused even though its
        // destination is an inventory slot.
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 1, inventoryStart)
                ),
                "Extraction must not replace an occupied cursor");
        // The cursor is cleared so later extractions are not blocked; that page takes no further
        // part in the test.
        menu.setCarried(ItemStack.EMPTY);

        // Menu slot 93 maps to player slot 9, which is empty, so the page lands there as a new
        // stack.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 1, inventoryStart)
                ),
                "Dropping on player inventory must transfer a page");
        helper.assertTrue(
                ItemStack.matches(player.getInventory().getItem(9), page),
                "Transferred page must retain its components"
        );
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 2, 1)
                ),
                "Dropping on an empty tab must store a loose page");
        helper.assertTrue(ItemStack.matches(desk.getItem(1), page),
                "Tab must hold the extracted page");

        // Tab 2's notebook holds one page; the extracted page goes to index 1 and the original
        // stays at index 0.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 3, 2)
                ),
                "Dropping on a notebook tab must insert the page");
        List<ItemStack> otherPages = desk.getItem(2)
                .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                .pages();
        helper.assertTrue(
                ItemStack.matches(otherPages.get(0), terrain)
                        && ItemStack.matches(otherPages.get(1), page),
                "Notebook drop must preserve existing pages"
        );
        // inventoryStart + 1 is menu slot 94, player slot 10; the page merges into the two already
        // there, giving 3.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 4, inventoryStart + 1)
                ),
                "Dropping on a matching inventory stack must merge one page");
        helper.assertValueEqual(player.getInventory().getItem(10).getCount(), 3,
                "Merge must add exactly one page");

        // Tab 1 now holds the loose page stored earlier, so it cannot take another.
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 5, 1)
                ),
                "Occupied loose-page tabs must reject a drop");
        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 5, 88)
                ),
                "Ink slot must not accept an extracted page");
        // Positions 0 to 4 were extracted and both rejected drops left position 5 alone, so one
        // page remains.
        helper.assertValueEqual(
                desk.getItem(0)
                        .get(ModDataComponents.NOTEBOOK_CONTENTS.get())
                        .pageCount(),
                1,
                "Rejected drops must leave the remaining source page in the notebook"
        );

        // Tab 1's loose page is addressed as tab 1, position 0; extracting it to the cursor
        // empties the tab.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(1, 0, -1)
                ),
                "A loose page shown on the panel must be draggable back to the cursor");
        helper.assertTrue(
                desk.getItem(1).isEmpty()
                        && ItemStack.matches(menu.getCarried(), page),
                "Extracting a loose page must empty its tab and return the same item"
        );
        helper.succeed();
    }

    /**
     * Checks the link panel rule: a desk tab refuses a panel or a notebook holding one, a panel
     * already stored offers no copy and cannot be moved or placed into a notebook, yet it can
     * still be extracted to the cursor unchanged.
     */
    @GameTest(template = "empty")
    public static void linkPanelsCannotBeStoredOrCopiedButOldPanelsCanBeRecovered(
            GameTestHelper helper
    ) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(
                pos,
                ModBlocks.WRITING_DESK.get().defaultBlockState(),
                3
        );
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity)
                helper.getLevel().getBlockEntity(pos);
        ItemStack panel = PageItem.createLinkPanelPage();
        ItemStack oldNotebook = new ItemStack(ModItems.NOTEBOOK.get());
        oldNotebook.set(
                ModDataComponents.NOTEBOOK_CONTENTS.get(),
                new NotebookContents(List.of(panel))
        );

        // canPlaceItem is the container's placement check, consulted for the bare panel and for a
        // notebook that merely contains one.
        helper.assertFalse(desk.canPlaceItem(0, panel),
                "Desk tab must reject a Link Panel");
        helper.assertFalse(desk.canPlaceItem(0, oldNotebook),
                "Desk tab must reject a Notebook containing an old Link Panel");
        // setItem does not consult canPlaceItem, which is how the test still gets a panel into tab
        // 0.
        desk.setItem(0, panel.copy());
        desk.setItem(1, new ItemStack(ModItems.NOTEBOOK.get()));
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        WritingDeskMenu menu = new WritingDeskMenu(
                1,
                player.getInventory(),
                desk
        );
        int output = 92;
        menu.broadcastChanges();
        // Tab 0 is the default active tab and holds the panel, so no copy is offered despite paper
        // and ink being present.
        helper.assertTrue(menu.getSlot(output).getItem().isEmpty(),
                "Existing Link Panels must not produce a Desk copy");
        helper.assertTrue(menu.quickMoveStack(player, output).isEmpty(),
                "Shift-click must not bypass the Link Panel copy rule");

        helper.assertFalse(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.movePageButtonId(0, 0, 1, 0)
                ),
                "An old Link Panel must not move into a Notebook");
        menu.setCarried(panel.copy());
        // 65788 is the id this test uses to place the cursor into a notebook position; with a
        // panel on the cursor the placement must fail.
        helper.assertFalse(menu.clickMenuButton(player, 65788),
                "A carried Link Panel must not enter a Notebook");
        menu.setCarried(ItemStack.EMPTY);
        // Extraction to the cursor remains open for a stored panel, so it can still be taken out
        // of the desk.
        helper.assertTrue(menu.clickMenuButton(
                        player,
                        WritingDeskMenu.extractPageButtonId(0, 0, -1)
                ),
                "A stored legacy Link Panel must remain recoverable to the cursor");
        helper.assertTrue(
                ItemStack.matches(menu.getCarried(), panel),
                "Recovery must preserve the original Link Panel"
        );
        helper.succeed();
    }

    /**
     * Called wherever a test needs its own terrain/standard symbol page stack to store or compare.
     */
    private static ItemStack terrainPage() {
        return PageItem.createSymbolPage(new SymbolReference(ResourceLocation.parse(
                "rivencraft:terrain/standard"
        )));
    }
}
