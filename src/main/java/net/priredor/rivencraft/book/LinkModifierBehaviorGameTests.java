/*
 * Game tests for link modifiers: momentum rotation through LinkingService.rotatedMomentum, portal
 * travel of loose item entities with LinkProperties 8, 9 and 10 through travelEntityPortal, and
 * LinkDisarmService.disarm on a chest minecart, a donkey and a zombie. The travel tests assert on
 * the returned LinkResult, where the item ends up and the block under the arrival point, and the
 * disarm test checks the emptied slots and the drops near the source.
 */
package net.priredor.rivencraft.book;

import java.util.List;

import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class LinkModifierBehaviorGameTests {
    private LinkModifierBehaviorGameTests() {
    }

    /**
     * A pure calculation with no world setup; the 0.0001 tolerance absorbs floating-point error
     * from the rotation.
     */
    @GameTest(template = "empty")
    public static void maintainMomentumRotatesToDestinationYaw(GameTestHelper helper) {
        // Worked numbers: (3, -0.5, 4) has horizontal speed 5. At yaw 90 the expected result is
        // (-5, -0.3, 0), so the speed is kept, the direction is rotated and 0.2 is added to y.
        Vec3 result = LinkingService.rotatedMomentum(new Vec3(3D, -0.5D, 4D), 90F);

        helper.assertTrue(
                Math.abs(result.x + 5D) < 0.0001D && Math.abs(result.y + 0.3D) < 0.0001D
                        && Math.abs(result.z) < 0.0001D,
                "Legacy momentum preserves horizontal speed, rotates to destination yaw, and adds a small lift");
        helper.succeed();
    }

    /**
     * With LinkProperties(9) a loose item gets DISARM_REJECTED, in line with mayTravel refusing
     * any ItemEntity, and the item must stay alive and still hold its diamond.
     */
    @GameTest(template = "empty")
    public static void disarmRefusesLooseItems(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ItemEntity item = new ItemEntity(level, 1D, 1D, 1D, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(item);
        LinkTarget target = new LinkTarget(
                GlobalPos.of(level.dimension(), helper.absolutePos(new BlockPos(2, 1, 2))),
                0F,
                0F
        );

        helper.assertValueEqual(LinkingService.travelEntityPortal(item, target, new LinkProperties(9), false),
                LinkingService.LinkResult.DISARM_REJECTED,
                "Legacy Disarm must refuse a loose item before teleportation");
        helper.assertTrue(item.isAlive() && item.getItem().is(Items.DIAMOND),
                "Rejected item must remain at the source");
        helper.succeed();
    }


    /**
     * LinkProperties(8) carries the item. The block under the destination is cleared first so that
     * a generated platform would show, and it must still be air afterwards.
     */
    @GameTest(template = "empty")
    public static void ordinaryLinkMovesLooseItemWithoutMakingPlatform(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos destination = helper.absolutePos(new BlockPos(2, 2, 2));
        level.setBlock(destination.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        ItemEntity item = new ItemEntity(level, 1D, 1D, 1D, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(item);

        LinkTarget target = new LinkTarget(
                GlobalPos.of(level.dimension(), destination),
                0F,
                0F
        );

        helper.assertValueEqual(
                LinkingService.travelEntityPortal(item, target, new LinkProperties(8), false),
                LinkingService.LinkResult.SUCCESS,
                "Ordinary portal links may carry loose items"
        );
        // A Manhattan distance of at most one block allows the item to settle next to the target
        // block.
        helper.assertTrue(item.blockPosition().distManhattan(destination) <= 1,
                "Item must arrive at the linked location");
        helper.assertTrue(level.getBlockState(destination.below()).isAir(),
                "A Linking Book must not generate a landing platform by default");
        helper.succeed();
    }

    /**
     * LinkProperties(10) must place a CLOUD_PLATFORM block under the arrival point. The floor and
     * three blocks above it are cleared first.
     */
    @GameTest(template = "empty")
    public static void explicitGeneratePlatformAddsOnlyArrivalFloor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos destination = helper.absolutePos(new BlockPos(2, 2, 2));
        level.setBlock(destination.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(destination.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        ItemEntity item = new ItemEntity(level, 1D, 1D, 1D, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(item);

        LinkTarget target = new LinkTarget(
                GlobalPos.of(level.dimension(), destination),
                0F,
                0F
        );

        helper.assertValueEqual(
                LinkingService.travelEntityPortal(
                        item,
                        target,
                        new LinkProperties(10),
                        false
                ),
                LinkingService.LinkResult.SUCCESS,
                "An explicit platform link must travel"
        );
        helper.assertTrue(level.getBlockState(destination.below()).is(ModBlocks.CLOUD_PLATFORM.get()),
                "An enabled Linking Book platform must add one cloud block below the arrival");
        helper.succeed();
    }

    /**
     * Covers each branch of disarm: the cart as a Container, the donkey through its horse
     * inventory, and the zombie through dropEquipment. The donkey is also a Mob, so its equipment
     * goes through dropEquipment as well.
     */
    @GameTest(template = "empty")
    public static void disarmEmptiesCarrierAndMobEquipment(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 source = Vec3.atCenterOf(helper.absolutePos(new BlockPos(1, 1, 1)));
        MinecartChest cart = EntityType.CHEST_MINECART.create(level);
        Donkey donkey = EntityType.DONKEY.create(level);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // EntityType.create can return null, so all three are checked before use.
        helper.assertTrue(cart != null && donkey != null && zombie != null, "Carriers must instantiate");

        cart.setPos(source);
        donkey.setPos(source);
        zombie.setPos(source);
        level.addFreshEntity(cart);
        level.addFreshEntity(donkey);
        level.addFreshEntity(zombie);

        cart.setItem(0, new ItemStack(Items.EMERALD));
        donkey.getInventory().setItem(0, new ItemStack(Items.SADDLE));
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // A drop chance of 2 is above 1, so the roll in dropEquipment always passes and the sword
        // drops without added wear; with a default chance the sword could be removed without
        // dropping.
        zombie.setDropChance(EquipmentSlot.MAINHAND, 2F);

        LinkDisarmService.disarm(cart);
        LinkDisarmService.disarm(donkey);
        LinkDisarmService.disarm(zombie);

        helper.assertTrue(cart.getItem(0).isEmpty()
                        && donkey.getInventory().getItem(0).isEmpty()
                        && zombie.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty(),
                "Disarm must remove inventory contents and worn equipment");
        // Drops are searched within three blocks of the shared spawn point.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(source, source).inflate(3D));
        helper.assertTrue(drops.stream().anyMatch(item -> item.getItem().is(Items.EMERALD))
                        && drops.stream().anyMatch(item -> item.getItem().is(Items.SADDLE))
                        && drops.stream().anyMatch(item -> item.getItem().is(Items.IRON_SWORD)),
                "Carrier items and guaranteed-drop mob equipment must remain at departure");
        helper.succeed();
    }
}
