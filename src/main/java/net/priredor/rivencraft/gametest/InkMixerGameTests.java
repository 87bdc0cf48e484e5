/*
 * GameTests that check the ink mixer block entity and its menu in an empty structure. Each test
 * gets a fresh mixer from place, puts paper in slot 1 and Ink Vials in slot 0, and then either
 * calls the block entity directly or drives an InkMixerMenu bound to a mock player. The assertions
 * expect slot 0 to refill the ink basin with no tick in between. They also expect the output
 * preview to cost nothing until it is taken, and taking it to spend ink, one paper and every
 * modifier chance at once. A save and reload through NBT must restore the same state.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.menu.InkMixerMenu;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each test use the template name "empty" as written, with no
 * class-name prefix in front.
 */
@GameTestHolder("rivencraft_archive_mixer")
@PrefixGameTestTemplate(false)
public final class InkMixerGameTests {
    /**
     * The class only holds static test methods and is never instantiated.
     */
    private InkMixerGameTests() {}

    /**
     * The test-relative position (1,1,1) is turned into world coordinates. Setting the block with
     * UPDATE_ALL is what creates the block entity that is then read back and cast.
     */
    private static InkMixerBlockEntity place(GameTestHelper helper) {
        BlockPos position = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(position, ModBlocks.INK_MIXER.get().defaultBlockState(), Block.UPDATE_ALL);
        return (InkMixerBlockEntity) helper.getLevel().getBlockEntity(position);
    }

    @GameTest(template = "empty")
    public static void modifierClickPersistsPreviewAndConsumesOnce(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        mixer.setItem(1, new ItemStack(Items.PAPER, 2));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));
        // The player stands at the block centre so it is inside the mixer's reach while it uses
        // the menu.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(mixer.getBlockPos().getX() + 0.5D, mixer.getBlockPos().getY() + 0.5D, mixer.getBlockPos().getZ() + 0.5D);
        InkMixerMenu menu = new InkMixerMenu(1, player.getInventory(), mixer);

        // A right click (button 1, PICKUP) on menu slot 3, the additive slot, tries to place one
        // item from a carried stack of two. The expected count is 2 − 1 = 1, and 200 permille is
        // the 20% chance.
        menu.setCarried(new ItemStack(Items.GUNPOWDER, 2));
        menu.clicked(3, 1, ClickType.PICKUP, player);
        helper.assertValueEqual(menu.getCarried().getCount(), 1, "Right click must consume one additive");
        helper.assertValueEqual(mixer.modifierChancePermille(0), 200,
                "Gunpowder must add Legacy's 20% Disarm chance");

        // A left click would normally place the whole stack. Stone must be rejected, leaving the
        // carried count at 1 and the chance at 200.
        menu.setCarried(new ItemStack(Items.STONE));
        menu.clicked(3, 0, ClickType.PICKUP, player);
        helper.assertValueEqual(menu.getCarried().getCount(), 1, "Invalid additive must remain carried");
        helper.assertValueEqual(mixer.modifierChancePermille(0), 200,
                "Invalid additive must not change the mixture");

        // The entity is saved without metadata and loaded into a new entity at the same position
        // that is not placed in the level. ItemStack.matches compares item, count and components,
        // so the reloaded state alone must give an identical preview.
        ItemStack preview = mixer.previewLinkPanel();
        CompoundTag saved = mixer.saveWithoutMetadata(helper.getLevel().registryAccess());
        InkMixerBlockEntity restored = new InkMixerBlockEntity(mixer.getBlockPos(), ModBlocks.INK_MIXER.get().defaultBlockState());
        restored.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(ItemStack.matches(preview, restored.previewLinkPanel()),
                "Saving must retain the mixture and deterministic next-panel preview");

        // The cursor is cleared first so the output from slot 4 can be picked up into it. Starting
        // with two papers shows that exactly one is spent.
        menu.setCarried(ItemStack.EMPTY);
        menu.clicked(4, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(ModItems.PAGE.get()), "Taking result must give a panel");
        helper.assertValueEqual(mixer.modifierChancePermille(0), 0,
                "Mixture must be spent only when a panel is taken");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 1,
                "Taking the panel must consume exactly one paper");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void enderPearlsRaiseBothPropertiesIndependentlyAndResetOnOutput(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        mixer.setItem(1, new ItemStack(Items.PAPER, 2));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));
        // addModifier shrinks the passed stack in place. Offering 20 pearls and finding the stack
        // empty afterwards shows that all 20 were used in one call.
        ItemStack pearls = new ItemStack(Items.ENDER_PEARL, 20);

        helper.assertTrue(mixer.addModifier(pearls, 20), "Ender Pearls must infuse the basin");
        helper.assertTrue(pearls.isEmpty(), "Twenty pearls must be consumed exactly once");
        // According to the messages, index 0 is Disarm, 2 is Intra Linking and 1 is Momentum. Both
        // pearl-affected chances must reach the same value of 961 permille.
        helper.assertValueEqual(mixer.modifierChancePermille(0), 961,
                "Disarm must approach 100% independently");
        helper.assertValueEqual(mixer.modifierChancePermille(2), 961,
                "Intra Linking must approach 100% independently");
        helper.assertValueEqual(mixer.modifierChancePermille(1), 0,
                "Ender Pearls must not add Momentum");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(mixer.getBlockPos().getX() + 0.5D, mixer.getBlockPos().getY() + 0.5D, mixer.getBlockPos().getZ() + 0.5D);
        InkMixerMenu menu = new InkMixerMenu(1, player.getInventory(), mixer);
        // A new mock player's cursor starts empty, so this click takes the output straight away.
        menu.clicked(4, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(ModItems.PAGE.get()), "Taking output must yield one panel");
        // The loop covers property indices 0 to 2 and expects every chance to be back at zero
        // after one output.
        for (int property = 0; property < 3; property++) {
            helper.assertValueEqual(mixer.modifierChancePermille(property), 0, "Every modifier chance must reset when output is taken");
        }
        helper.assertValueEqual(mixer.getItem(1).getCount(), 1, "Taking output must consume one paper");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void linkPanelRequiresTakingOutputAndPersistsInk(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        mixer.setItem(1, new ItemStack(Items.PAPER, 2));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(mixer.getBlockPos().getX() + 0.5D, mixer.getBlockPos().getY() + 0.5D, mixer.getBlockPos().getZ() + 0.5D);
        InkMixerMenu menu = new InkMixerMenu(1, player.getInventory(), mixer);

        // broadcastChanges syncs the menu slots, so slot 4 shows the preview before anything is
        // clicked.
        menu.broadcastChanges();
        helper.assertTrue(menu.getSlot(4).getItem().is(ModItems.PAGE.get()),
                "Paper and filled basin must preview a Link Panel");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 2, "Preview must not consume paper");
        // Filling from one vial gives 16 units of ink and puts an empty glass bottle in slot 2.
        helper.assertValueEqual(mixer.inkRemaining(), 16, "Vial must fill the basin");
        helper.assertTrue(mixer.getItem(2).is(Items.GLASS_BOTTLE),
                "Consumed vial must return a vanilla glass bottle");

        menu.clicked(4, 0, ClickType.PICKUP, player);
        helper.assertTrue(menu.getCarried().is(ModItems.PAGE.get()), "Taking result must give a Link Panel");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 1, "Taking result must use exactly one paper");
        // One panel drains all 16 units. With slot 0 now empty, nothing can refill the basin, so
        // canCreateLinkPanel turns false.
        helper.assertValueEqual(mixer.inkRemaining(), 0, "Taking one panel must spend the entire Ink Vial");
        helper.assertFalse(mixer.canCreateLinkPanel(), "A second panel needs another Ink Vial");

        // The reload is checked with ink at 0 and paper at 1, so it must keep the used-up state as
        // well as the inputs.
        CompoundTag saved = mixer.saveWithoutMetadata(helper.getLevel().registryAccess());
        InkMixerBlockEntity restored = new InkMixerBlockEntity(mixer.getBlockPos(), ModBlocks.INK_MIXER.get().defaultBlockState());
        restored.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertValueEqual(restored.inkRemaining(), mixer.inkRemaining(), "Ink basin must persist");
        helper.assertValueEqual(restored.getItem(1).getCount(), 1, "Paper input must persist");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void eachLinkPanelConsumesOneInkVial(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        // Three papers and two vials: paper is never the limit, so the vial count decides that
        // only two panels can be made.
        mixer.setItem(1, new ItemStack(Items.PAPER, 3));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get(), 2));

        helper.assertTrue(mixer.canCreateLinkPanel(), "First vial must enable the first panel");
        helper.assertTrue(mixer.consumeLinkPanelMaterials(), "First panel must be produced");
        // The second vial refills the basin as soon as the first panel empties it, which is why
        // ink is back at 16 and two bottles have already come out.
        helper.assertValueEqual(mixer.inkRemaining(), 16, "Second vial must refill after first panel");
        helper.assertValueEqual(mixer.getItem(2).getCount(), 2, "Both spent vials must return bottles");
        helper.assertTrue(mixer.consumeLinkPanelMaterials(), "Second panel must be produced");
        helper.assertValueEqual(mixer.inkRemaining(), 0, "Second panel must use the whole second vial");
        helper.assertFalse(mixer.canCreateLinkPanel(), "Two vials must not make a third panel");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 1, "Each panel must also use one paper");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void bottleCapacityBlocksAndThenPermitsRefill(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        mixer.setItem(1, new ItemStack(Items.PAPER));
        // A full stack of 64 bottles leaves no room for the bottle a vial would return. The vial
        // must therefore stay in slot 0 and the basin must stay empty.
        mixer.setItem(2, new ItemStack(Items.GLASS_BOTTLE, 64));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));

        helper.assertValueEqual(mixer.inkRemaining(), 0, "Full bottle output must block refill");
        helper.assertTrue(mixer.getItem(0).is(ModItems.INK_VIAL.get()),
                "Blocked refill must preserve vial");
        helper.assertFalse(mixer.canCreateLinkPanel(), "Blocked refill must suppress output");

        // Removing one bottle leaves 63. The refill then returns one bottle, bringing the stack
        // back to 64, and fills the basin to 16.
        mixer.removeItem(2, 1);
        helper.assertValueEqual(mixer.inkRemaining(), 16, "Making bottle space must immediately refill");
        helper.assertValueEqual(mixer.getItem(2).getCount(), 64,
                "One bottle must be returned after refill");
        helper.assertTrue(mixer.canCreateLinkPanel(), "Refill must enable Link Panel output");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void shiftClickNeedsInventorySpaceAndBreakingReturnsInputs(GameTestHelper helper) {
        InkMixerBlockEntity mixer = place(helper);
        mixer.setItem(1, new ItemStack(Items.PAPER, 2));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(mixer.getBlockPos().getX() + 0.5D, mixer.getBlockPos().getY() + 0.5D, mixer.getBlockPos().getZ() + 0.5D);
        InkMixerMenu menu = new InkMixerMenu(1, player.getInventory(), mixer);
        // Slots 0 to 35 are the player's hotbar and main inventory. Filling each with 64 stone
        // leaves no room for the panel.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }

        // quickMoveStack returns an empty stack when nothing moved. The paper count staying at 2
        // shows that the output was not consumed.
        helper.assertTrue(menu.quickMoveStack(player, 4).isEmpty(), "Full inventory must not consume mixer output");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 2, "Full inventory must preserve paper");

        // Freeing a single slot is enough for the shift-click to move the panel and spend exactly
        // one paper.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        helper.assertTrue(menu.quickMoveStack(player, 4).is(ModItems.PAGE.get()),
                "Free inventory space must accept the Link Panel");
        helper.assertValueEqual(mixer.getItem(1).getCount(), 1, "Shift-click must consume only one paper");

        // Replacing the mixer with air must drop its contents and make the open menu invalid.
        helper.getLevel().setBlock(mixer.getBlockPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertFalse(menu.stillValid(player), "Breaking the mixer must invalidate its menu");
        // Drops are counted in a box grown by 2 blocks around the mixer. Summing stack counts
        // means a duplicated drop would push the total above 1.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(mixer.getBlockPos()).inflate(2.0D));
        int paper = drops.stream().filter(entity -> entity.getItem().is(Items.PAPER)).mapToInt(entity -> entity.getItem().getCount()).sum();
        int bottles = drops.stream().filter(entity -> entity.getItem().is(Items.GLASS_BOTTLE)).mapToInt(entity -> entity.getItem().getCount()).sum();
        helper.assertValueEqual(paper, 1, "Breaking the mixer must return unused paper once");
        helper.assertValueEqual(bottles, 1, "Breaking the mixer must return the consumed vial's bottle once");
        helper.succeed();
    }
}
