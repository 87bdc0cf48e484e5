/*
 * Game tests covering the decay frontier storage and the guards in AgeDecayProviders. The first
 * test saves and reloads an AgeDecaySavedData to check duplicate rejection, the attempt counter,
 * the separate per-color lists and removal. The remaining tests check three guards: the
 * loaded-chunk filter, the refusal to run apply outside the Age's own dimension, and the bounds of
 * the spawn protection box. Each test builds its own objects, runs its asserts and then calls
 * succeed.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class AgeDecayGameTests {
    private AgeDecayGameTests() {
    }

    @GameTest(template = "empty")
    public static void frontierRoundTripsWithoutDuplicates(GameTestHelper helper) {
        AgeDecaySavedData data = new AgeDecaySavedData();
        BlockPos first = new BlockPos(3, 70, 5);
        data.add(DecayBlock.Color.BLUE, first);
        // The repeated add is dropped by the contains check in add, so the blue list keeps a
        // single entry.
        data.add(DecayBlock.Color.BLUE, first);
        data.add(DecayBlock.Color.WHITE, new BlockPos(-4, 64, 9));

        helper.assertValueEqual(data.frontier(DecayBlock.Color.BLUE).size(), 1, "One frontier block must not be stored twice");
        // nextAttempt returns the counter before incrementing it, so this call sees 0 and leaves 1
        // stored; that is why the reloaded copy reports 1.
        helper.assertValueEqual(data.nextAttempt(), 0L, "First attempt starts at zero");

        // Saving into a fresh tag and loading it back runs the same NBT path the level storage
        // uses.
        AgeDecaySavedData restored = AgeDecaySavedData.load(
                data.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertValueEqual(restored.nextAttempt(), 1L, "Attempt sequence survives reload");
        helper.assertValueEqual(restored.frontier(DecayBlock.Color.BLUE).getFirst(), first, "Blue frontier survives reload");
        helper.assertValueEqual(restored.frontier(DecayBlock.Color.WHITE).size(), 1, "White frontier survives reload independently");

        restored.remove(DecayBlock.Color.BLUE, first);
        helper.assertTrue(restored.frontier(DecayBlock.Color.BLUE).isEmpty(), "Removed frontier is not scheduled for further spread");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void targetMustRemainInChosenLoadedChunk(GameTestHelper helper) {
        BlockPos center = helper.absolutePos(new BlockPos(1, 1, 1));
        ChunkPos chunk = new ChunkPos(center);

        helper.assertTrue(AgeDecayProviders.isLoadedTarget(
                helper.getLevel(),
                List.of(chunk),
                center), "An already-loaded target inside the selected chunk is eligible");

        // Shifting chunk.x + 1 left by 4 gives the lowest block X of the next chunk east. For
        // example, chunk.x 2 gives x 48, which is in chunk 3 and not in the one-element chunk
        // list.
        BlockPos outside = new BlockPos((chunk.x + 1) << 4, center.getY(), center.getZ());
        helper.assertTrue(!AgeDecayProviders.isLoadedTarget(
                helper.getLevel(),
                List.of(chunk),
                outside), "Spread cannot cross into a chunk absent from this Age run");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void overworldCannotRunDecayProvider(GameTestHelper helper) {
        UUID ageId = UUID.randomUUID();
        // The dimension id comes from a fresh random UUID, so it cannot equal the test level's
        // dimension, and apply returns at its first guards.
        AgeDefinition age = new AgeDefinition(
                ageId, "Decay isolation", 100L, AgeGenerationProfiles.STANDARD, 17,
                0L, AgeDefinition.dimensionId(ageId), null, AgeTraits.LEGACY_DEFAULTS);
        // A budget of 1 lets a single claim through, so remaining still being 1 afterwards shows
        // that no block change was claimed.
        AgeInstabilityRuntime.Budget budget = new AgeInstabilityRuntime.Budget(1);
        AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(
                helper.getLevel(),
                age,
                List.of(new ChunkPos(helper.absolutePos(new BlockPos(1, 1, 1)))),
                helper.getLevel().getServer().getTickCount(),
                budget);

        AgeDecayProviders.apply(
                context,
                ResourceLocation.fromNamespaceAndPath("rivencraft", "decayblue"),
                1);
        helper.assertValueEqual(budget.remaining(), 1, "Overworld decay cannot claim an Age action");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void savedSpawnAndPlatformAreProtected(GameTestHelper helper) {
        UUID ageId = UUID.randomUUID();
        BlockPos spawn = new BlockPos(0, 65, 0);
        AgeDefinition age = new AgeDefinition(
                ageId, "Protected arrival", 100L, AgeGenerationProfiles.STANDARD, 17,
                0L, AgeDefinition.dimensionId(ageId), spawn, AgeTraits.LEGACY_DEFAULTS);
        // This position is (2, 64, 2). Both horizontal offsets are 2 and it is one block below
        // spawn, which lies inside the box of ±4 horizontally and from 2 below to 4 above.
        helper.assertTrue(AgeDecayProviders.isSpawnProtected(age, spawn.below().offset(2, 0, 2)),
                "Arrival platform must not decay");
        // At an offset of 4 on both axes, the position sits exactly on the inclusive edge of the
        // box.
        helper.assertTrue(AgeDecayProviders.isSpawnProtected(age, spawn.offset(4, 0, 4)),
                "The protective margin must not decay");
        // An X offset of 5 is past the limit of 4, so the position is not protected.
        helper.assertTrue(!AgeDecayProviders.isSpawnProtected(age, spawn.offset(5, 0, 0)),
                "Spawn protection is bounded");
        helper.succeed();
    }
}
