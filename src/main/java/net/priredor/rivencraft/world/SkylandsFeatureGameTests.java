/*
 * Game test that checks the column cutoff and the block-removal rule in isolation. No world blocks
 * are generated.
 */
package net.priredor.rivencraft.world;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class SkylandsFeatureGameTests {

    private SkylandsFeatureGameTests() {}

    @GameTest(template = "empty")
    public static void skylandsOnlyKeepsUpperSolidTerrain(GameTestHelper helper) {
        // A fixed seed and column are used, so a second call must return exactly the same cutoff.
        int cutoff = SkylandsFeature.cutoff(707L, 32, -48);
        helper.assertValueEqual(SkylandsFeature.cutoff(707L, 32, -48), cutoff,
                "Skylands cutoff must be deterministic for an Age seed and world column");
        // These four checks pin down the boundary cases. Stone exactly at the cutoff goes and
        // stone one block above stays. Water above the cutoff still goes, and air below it is
        // never reported for removal.
        helper.assertTrue(SkylandsFeature.removes(Blocks.STONE.defaultBlockState(), cutoff, cutoff),
                "Solid terrain at the cutoff must be removed");
        helper.assertFalse(SkylandsFeature.removes(Blocks.STONE.defaultBlockState(), cutoff + 1, cutoff),
                "Solid terrain above the cutoff must remain");
        helper.assertTrue(SkylandsFeature.removes(Blocks.WATER.defaultBlockState(), cutoff + 1, cutoff),
                "Liquids above the cutoff must be removed");
        helper.assertFalse(SkylandsFeature.removes(Blocks.AIR.defaultBlockState(), cutoff - 1, cutoff),
                "Air must remain air");
        helper.succeed();
    }
}
