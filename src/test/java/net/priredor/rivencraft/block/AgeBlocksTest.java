/*
 * Exercises the age blocks and the linking-book recipe on the hosted server through commands,
 * direct block edits and simulated item use, then reads block states and player state back.
 * backHome runs before each test and resets inventory, health, position, random tick speed and
 * portal cooldown. Each test therefore starts in the overworld at 0.5, 64, 0.5, whatever the
 * previous one did. level() reads the player's current level on each call, so it follows every
 * enter and teleport.
 */
package net.priredor.rivencraft.block;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.PortStarFissureFeature;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Star fissure, decay, budding crystal, cloud platform and the linking-book recipe, through the start. */
class AgeBlocksTest extends HostTest {
    @BeforeEach
    void backHome() {
        var player = session.player();
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        // Three is the vanilla default, and setting it here undoes the 4096 that the crystal test
        // sets.
        session.server().getGameRules().set(GameRules.RANDOM_TICK_SPEED, 3, session.server());
        session.tick(50); // past the portal cooldown
    }

    private static ServerLevel level() { return session.player().level(); }

    @Test
    void starFissureIsGeneratedInAnAgeAndLinksOutWhoFallsIn() {
        expect("rivencraft_port age create_auto_terrain sf 7 rivencraft:feature/star_fissures", "Created rivencraft:age/sf");
        expect("rivencraft_port age enter sf", "Entered rivencraft:age/sf");
        ServerLevel age = level();
        // The footprint is computed from the age's seed and saved spawn, and each of its columns
        // must have a fissure at the lowest Y with air above.
        var footprint = PortStarFissureFeature.footprint(age.getSeed(), PortStarFissureFeature.savedSpawn(age));
        for (BlockPos column : footprint) {
            BlockPos floor = column.atY(age.getMinY());
            assertTrue(age.getBlockState(floor).is(Rivencraft.STAR_FISSURE.get()), "fissure at " + floor);
            assertTrue(age.getBlockState(floor.above()).isAir(), "open above " + floor);
        }
        BlockPos in = footprint.getFirst().atY(age.getMinY());
        // snapTo puts the player inside the first fissure block, and the two ticks that follow
        // must be enough for the link out to run.
        session.player().snapTo(in.getX() + 0.5, in.getY() + 0.5, in.getZ() + 0.5, 0, 0); // falls into it
        session.tick(2);
        assertEquals(session.server().overworld(), level(), "linked out to the overworld");
        // Linking out lands the player on block 0, 64, 0 of the overworld.
        assertEquals(new BlockPos(0, 64, 0), session.player().blockPosition(), "on top of the spawn column");
    }

    @Test
    void whiteDecayHurtsWhoStandsOnItInAnAgeAndOtherDecayDoesNot() {
        var player = session.player();
        expect("rivencraft_port age create dk 3 flat", "Created rivencraft:age/dk");
        expect("rivencraft_port age enter dk", "Entered rivencraft:age/dk");
        expect("rivencraft_port instability decay white 8", "Decay white:");
        BlockPos decay = null;
        var chunk = player.chunkPosition();
        // betweenClosed yields one reused mutable position, so a match is stored with immutable();
        // the last decay with air above in the chunk's 16 × 9 × 16 box wins.
        for (BlockPos at : BlockPos.betweenClosed(chunk.getMinBlockX(), 0, chunk.getMinBlockZ(), chunk.getMinBlockX() + 15, 8, chunk.getMinBlockZ() + 15))
            if (level().getBlockState(at).is(Rivencraft.DECAY.get()) && level().getBlockState(at.above()).isAir()) decay = at.immutable();
        assertNotNull(decay, "decay placed near the player");
        assertEquals(DecayBlock.Color.WHITE, level().getBlockState(decay).getValue(DecayBlock.COLOR));
        player.snapTo(decay.getX() + 0.5, decay.getY() + 1, decay.getZ() + 0.5, 0, 0);
        session.tick(3);
        // backHome restored full health of 20, and three ticks at one point each leave 20 - 3 =
        // 17.
        assertEquals(17.0F, player.getHealth(), "one point a tick standing on white decay");

        // blue decay in the age, and white decay in the overworld, do not hurt
        level().setBlock(decay, Rivencraft.DECAY.get().defaultBlockState().setValue(DecayBlock.COLOR, DecayBlock.Color.BLUE), 3);
        session.tick(3);
        // Health stays at 17 over three more ticks, so blue decay does no damage.
        assertEquals(17.0F, player.getHealth());
        player.teleportTo(session.server().overworld(), 5.5, 64, 5.5, Set.of(), 0, 0, true);
        // The white decay goes at 5, 63, 5, directly under the player's feet at 5.5, 64, 5.5.
        level().setBlock(new BlockPos(5, 63, 5), Rivencraft.DECAY.get().defaultBlockState().setValue(DecayBlock.COLOR, DecayBlock.Color.WHITE), 3);
        session.tick(3);
        assertEquals(17.0F, player.getHealth());
    }

    @Test
    void buddingCrystalGrowsBudsThroughTheirStagesToClusters() {
        var player = session.player();
        BlockPos budding = new BlockPos(4, 67, 4);
        level().setBlock(budding.below(), Blocks.STONE.defaultBlockState(), 3);
        player.getInventory().setItem(0, new ItemStack(Rivencraft.BUDDING_CRYSTAL_ITEM.get()));
        // Using the item on the stone's top face places the budding crystal in the block above it,
        // at 4, 67, 4.
        session.useItemOn(InteractionHand.MAIN_HAND, budding.below(), Direction.UP);
        assertTrue(level().getBlockState(budding).is(Rivencraft.BUDDING_CRYSTAL.get()));
        // a bud facing away from the budding crystal is not its own and does not grow
        BlockPos foreign = budding.east();
        // The bud east of the budding crystal faces north, so it does not point away from it.
        level().setBlock(foreign, Rivencraft.SMALL_CRYSTAL_BUD.get().defaultBlockState().setValue(AmethystClusterBlock.FACING, Direction.NORTH), 3);

        session.server().getGameRules().set(GameRules.RANDOM_TICK_SPEED, 4096, session.server());
        session.tick(600); // about 20 growth steps a side: 4096 samples a section, 1 in 5 acts, 1 in 6 a side
        assertTrue(level().getBlockState(budding.above()).is(Rivencraft.CRYSTAL_CLUSTER.get()), "grew up to a cluster");
        // The grown cluster above faces up, away from the budding crystal.
        assertEquals(Direction.UP, level().getBlockState(budding.above()).getValue(AmethystClusterBlock.FACING));
        assertTrue(level().getBlockState(budding.west()).is(Rivencraft.CRYSTAL_CLUSTER.get()));
        assertTrue(level().getBlockState(foreign).is(Rivencraft.SMALL_CRYSTAL_BUD.get()), "a bud facing elsewhere stays small");
        assertTrue(level().getBlockState(budding.below()).is(Blocks.STONE), "nothing grows into a solid block");
    }

    @Test
    void enteringAVoidAgeLandsOnACloudPlatform() {
        expect("rivencraft_port age create cp 4 void", "Created rivencraft:age/cp");
        expect("rivencraft_port age enter cp", "Entered rivencraft:age/cp");
        BlockPos feet = session.player().blockPosition();
        // Checks the 3 × 3 blocks one layer below the player's feet.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            assertTrue(level().getBlockState(feet.offset(x, -1, z)).is(Rivencraft.CLOUD_PLATFORM.get()));
        expect("rivencraft_port age platform_probe cp", "platform passed");
    }

    @Test
    void aLinkPanelAndLeatherCraftALinkingBookThatKeepsThePanelsNameAndProperties() {
        ItemStack panel = PageItem.createLinkPanelPage(4);
        panel.set(DataComponents.CUSTOM_NAME, Component.literal("Harbour"));
        var recipes = session.server().getRecipeManager();
        // The grid is read row by row, so the panel sits top right and the leather bottom left of
        // the 2 × 2 input.
        var grid = CraftingInput.of(2, 2, List.of(ItemStack.EMPTY, panel, new ItemStack(Items.LEATHER), ItemStack.EMPTY));
        var recipe = recipes.getRecipeFor(RecipeType.CRAFTING, grid, level()).orElseThrow();
        assertEquals("rivencraft:linking_book", recipe.id().identifier().toString());
        ItemStack book = recipe.value().assemble(grid);
        assertTrue(book.is(Rivencraft.LINKING_BOOK.get()));
        assertEquals("Harbour", book.getHoverName().getString());
        // The book must carry the panel's property value 4 as well as its custom name.
        assertEquals(new LinkProperties(4), book.get(Rivencraft.LINK_PROPERTIES.get()));

        // only one panel with one leather: a plain page, a second panel or a second leather matches nothing
        ItemStack leather = new ItemStack(Items.LEATHER);
        // Each list is laid out as a single row one item tall, and none of them may match any
        // crafting recipe.
        for (var items : List.of(List.of(new ItemStack(Rivencraft.PAGE.get()), leather), List.of(panel, panel.copy(), leather),
                List.of(panel, leather, leather.copy()), List.of(leather)))
            assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(items.size(), 1, items), level()).isEmpty(), "no recipe for " + items);
    }
}
