/*
 * Game tests for handheld linking-book travel through LinkingService.travelHandheld and for the
 * DroppedBookEntity that a departing book becomes. Each travel test puts one exact ItemStack
 * object in a hand, clears two blocks of headroom at the destination, travels, and then inspects
 * the hand, the rest of the inventory and the item entities within two blocks of the departure
 * point. Stack identity (==) is checked throughout, so these tests fail if the book left behind or
 * restored is an equal copy instead of the original. The last test drives the entity's save data
 * directly to check slow decay and reload.
 */
package net.priredor.rivencraft.book;

import java.util.List;

import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.registry.ModEntities;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the rivencraft namespace, and with template prefixing turned off the
 * "empty" template name is used as given rather than prefixed by the class name.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class HandheldBookTravelGameTests {
    private HandheldBookTravelGameTests() {
    }

    /**
     * A successful link with LinkProperties(8) must empty only the hand that held the book; the
     * diamond in slot 1 shows that the rest of the inventory travels with the player.
     */
    @GameTest(template = "empty")
    public static void successfulHandheldTravelLeavesOnlyActiveBookAtOrigin(GameTestHelper helper) {
        var player = helper.makeMockServerPlayerInLevel();
        ItemStack active = new ItemStack(ModItems.LINKING_BOOK.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, active);
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND));

        // Captured before travel because the player is moved; the dropped book is searched for
        // around this departure point.
        Vec3 originVector = player.position();
        BlockPos destination = helper.absolutePos(new BlockPos(2, 1, 2));
        // The feet and head blocks at the destination are set to air so the arrival spot is open
        // whatever the template holds there.
        helper.getLevel().setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.getLevel().setBlock(destination.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        LinkTarget target = new LinkTarget(GlobalPos.of(helper.getLevel().dimension(), destination), 0F, 0F);

        var result = LinkingService.travelHandheld(player, InteractionHand.MAIN_HAND, active, target, new LinkProperties(8), false);

        helper.assertValueEqual(result, LinkingService.LinkResult.SUCCESS, "A valid intra-dimensional handheld link must succeed");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "Only the active book must leave the hand");
        helper.assertTrue(player.getInventory().getItem(1).is(Items.DIAMOND), "An unrelated inventory item must remain with the player");

        // The predicate compares by reference, so only the very stack that was in the hand counts,
        // and a count of exactly one rules out a duplicate entity holding it.
        List<DroppedBookEntity> books = helper.getLevel().getEntitiesOfClass(
                DroppedBookEntity.class,
                new AABB(originVector, originVector).inflate(2.0D),
                entity -> entity.getItem() == active
        );
        helper.assertValueEqual(books.size(), 1, "Exactly one entity for this active book must remain at the departure point");
        helper.assertTrue(books.getFirst().getItem() == active,
                "The model-rendered entity must retain the exact active book stack");
        // copy() must return a DroppedBookEntity, not a plain item entity.
        helper.assertTrue(books.getFirst().copy() instanceof DroppedBookEntity,
                "The pickup-animation copy must keep the custom renderer's entity type");
        helper.succeed();
    }

    /**
     * With no link properties, a target in the player's own dimension returns
     * INTRA_LINKING_REQUIRED, and the off-hand book must come back as the same object with nothing
     * dropped.
     */
    @GameTest(template = "empty")
    public static void rejectedHandheldTravelKeepsBook(GameTestHelper helper) {
        var player = helper.makeMockServerPlayerInLevel();
        ItemStack active = new ItemStack(ModItems.LINKING_BOOK.get());
        player.setItemInHand(InteractionHand.OFF_HAND, active);
        LinkTarget target = new LinkTarget(GlobalPos.of(helper.getLevel().dimension(), player.blockPosition()), 0F, 0F);

        var result = LinkingService.travelHandheld(player, InteractionHand.OFF_HAND, active, target, LinkProperties.NONE, false);

        helper.assertValueEqual(result, LinkingService.LinkResult.INTRA_LINKING_REQUIRED,
                "A same-dimension link without Intra Linking must be rejected");
        helper.assertTrue(player.getOffhandItem() == active,
                "The exact rejected book must be restored to its hand");
        // Querying ItemEntity also catches DroppedBookEntity, which the disarm test below counts
        // from an ItemEntity list, so this covers both a plain and a custom dropped copy.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        new AABB(player.position(), player.position()).inflate(2.0D),
                        entity -> entity.getItem().is(ModItems.LINKING_BOOK.get())
                ).isEmpty(),
                "A rejected link must not leave a second copy at the origin");
        helper.succeed();
    }

    /**
     * Same setup as the first test but with LinkProperties(9), which the assertion messages treat
     * as Disarm: travel still succeeds, the diamond drops at the origin, and the book appears
     * there exactly once.
     */
    @GameTest(template = "empty")
    public static void disarmDropsOtherInventoryWithoutDuplicatingActiveBook(GameTestHelper helper) {
        var player = helper.makeMockServerPlayerInLevel();
        ItemStack active = new ItemStack(ModItems.LINKING_BOOK.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, active);
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND));

        Vec3 origin = player.position();
        BlockPos destination = helper.absolutePos(new BlockPos(2, 1, 2));
        helper.getLevel().setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.getLevel().setBlock(destination.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        LinkTarget target = new LinkTarget(GlobalPos.of(helper.getLevel().dimension(), destination), 0F, 0F);

        var result = LinkingService.travelHandheld(
                player,
                InteractionHand.MAIN_HAND,
                active,
                target,
                new LinkProperties(9),
                false
        );

        helper.assertValueEqual(result, LinkingService.LinkResult.SUCCESS, "Disarm must not block handheld travel");
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class,
                new AABB(origin, origin).inflate(2.0D)
        );
        // Exactly one DroppedBookEntity is expected, the departing book; two would mean disarm
        // also ejected the active book.
        helper.assertValueEqual(drops.stream().filter(entity -> entity instanceof DroppedBookEntity).count(), 1L,
                "Disarm must not create a second copy of the active book");
        helper.assertValueEqual(drops.stream().filter(entity -> entity.getItem().is(Items.DIAMOND)).count(), 1L,
                "Disarm must still drop unrelated inventory items");
        helper.succeed();
    }


    /**
     * Builds a dropped book directly, sets its decay counter one tick short of an interval and
     * ticks once, then reloads the saved data into a fresh entity.
     */
    @GameTest(template = "empty")
    public static void originBookUsesSlowDecayWithoutVanillaDespawn(GameTestHelper helper) {
        DroppedBookEntity book = new DroppedBookEntity(
                helper.getLevel(),
                net.minecraft.world.phys.Vec3.ZERO,
                new ItemStack(ModItems.LINKING_BOOK.get())
        );

        // Saving first and reading back the same tag changes only BookDecayTicks and leaves every
        // other saved field as the entity already had it.
        CompoundTag seeded = new CompoundTag();
        book.saveWithoutId(seeded);
        seeded.putInt("BookDecayTicks", 9999);
        book.readAdditionalSaveData(seeded);

        // Worked numbers: the counter goes from 9999 to the 10,000 ticks named below, which must
        // cost one health point, taking a fresh item entity's health of 5 down to 4, and reset the
        // counter to 0.
        book.tick();

        CompoundTag saved = new CompoundTag();
        book.saveWithoutId(saved);
        // Short.MIN_VALUE is the age vanilla item entities use to mark an unlimited lifetime, so
        // the normal five-minute despawn never applies.
        helper.assertValueEqual(saved.getShort("Age"), (short) Short.MIN_VALUE,
                "The dropped book must not expire after vanilla's five minutes");
        helper.assertValueEqual(saved.getShort("Health"), (short) 4,
                "A dropped book must lose one item-health point after 10,000 loaded ticks");
        helper.assertValueEqual(saved.getInt("BookDecayTicks"), 0,
                "Slow decay must reset its interval and persist across a restart");

        // Built through the registered entity type rather than the stack constructor, so the book
        // must come back from the saved tag alone.
        DroppedBookEntity restored = new DroppedBookEntity(
                ModEntities.DROPPED_BOOK.get(),
                helper.getLevel()
        );
        restored.readAdditionalSaveData(saved);
        CompoundTag resaved = new CompoundTag();
        restored.saveWithoutId(resaved);

        helper.assertTrue(restored.getItem().is(ModItems.LINKING_BOOK.get()),
                "The custom book entity must retain its book on reload");
        helper.assertValueEqual(resaved.getShort("Age"), (short) Short.MIN_VALUE,
                "The custom book must remain non-despawning after reload");
        helper.assertValueEqual(resaved.getShort("Health"), (short) 4,
                "Decay damage must persist after reload");
        helper.assertTrue(restored.copy().getItem().is(ModItems.LINKING_BOOK.get()),
                "A pickup-animation copy must retain the book data after reload");
        helper.succeed();
    }

}
