/*
 * Game test that places the default cloud platform state and checks that it collides and occludes
 * like solid footing, breaks with destroy speed 0.3, and yields no pick-block item.
 */
package net.priredor.rivencraft.book;

import net.priredor.rivencraft.block.CloudPlatformBlock;
import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CloudPlatformGameTests {
    private CloudPlatformGameTests() {
    }

    @GameTest(template = "empty")
    public static void cloudIsSolidFootingWithoutAnObtainableItem(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockState state = ((CloudPlatformBlock) ModBlocks.CLOUD_PLATFORM.get()).defaultBlockState();
        // UPDATE_CLIENTS only sends the change to clients and triggers no neighbour updates, so
        // nothing around the test position reacts to the placement.
        helper.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);

        helper.assertTrue(!state.getCollisionShape(helper.getLevel(), pos).isEmpty(),
                "Cloud platform must support a standing player");
        helper.assertTrue(state.canOcclude(), "Arrival platform must be opaque");
        helper.assertValueEqual(state.getDestroySpeed(helper.getLevel(), pos), 0.3F,
                "Arrival platform should break as easily as glass");
        // An empty stack from getCloneItemStack means pick-block on the platform gives nothing.
        helper.assertTrue(((CloudPlatformBlock) ModBlocks.CLOUD_PLATFORM.get())
                .getCloneItemStack(helper.getLevel(), pos, state).isEmpty(),
                "Cloud platform must not provide a pick-block item");
        helper.succeed();
    }
}
