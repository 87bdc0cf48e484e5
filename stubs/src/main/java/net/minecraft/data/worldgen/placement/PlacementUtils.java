// Stand-in for Minecraft's PlacementUtils: simple count, spread, height and heightmap modifiers, and the vanilla placed features the age code looks up.
package net.minecraft.data.worldgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.feature.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;

public final class PlacementUtils {
    private PlacementUtils() {}

    /** The vanilla ore placed features overworld biomes list (found again by the dense-ores pages). */
    public static final List<ResourceKey<PlacedFeature>> ORES = List.of(key("minecraft", "ore_coal_upper"), key("minecraft", "ore_iron_middle"),
            key("minecraft", "ore_gold"), key("minecraft", "ore_diamond"));

    public static ResourceKey<PlacedFeature> key(String namespace, String path) {
        return ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath(namespace, path));
    }

    /** Registers the vanilla placed features the age code names: rocks, lakes, vegetation, ores (the mod's own come from its data files). */
    public static void bootstrap(BootstrapContext<PlacedFeature> context) {
        var surface = List.of(inSquare(), heightmap(Heightmap.Types.MOTION_BLOCKING), BiomeFilter.biome());
        TagKey<net.minecraft.world.level.block.Block> rockGround = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("forest_rock_can_place_on"));
        register(context, "minecraft", "forest_rock", new BlockBlobFeature(Blocks.COBBLESTONE.defaultBlockState(),
                BlockPredicate.matchesTag(rockGround)), count(2), surface);
        BlockPredicate notBedrock = BlockPredicate.not(BlockPredicate.matchesBlocks(Blocks.BEDROCK));
        LakeFeature lava = new LakeFeature(BlockStateProvider.holderOf(Blocks.LAVA), BlockStateProvider.holderOf(Blocks.STONE),
                BlockPredicate.alwaysTrue(), notBedrock, notBedrock);
        register(context, "minecraft", "lake_lava_surface", lava, RarityFilter.onAverageOnceEvery(200),
                List.of(inSquare(), heightmap(Heightmap.Types.WORLD_SURFACE_WG), BiomeFilter.biome()));
        // Vanilla's underground lava lake also scans down to solid ground and keeps well below the
        // surface; neither check runs here.
        register(context, "minecraft", "lake_lava_underground", lava, RarityFilter.onAverageOnceEvery(9),
                List.of(inSquare(), uniformHeight(-56, 56), BiomeFilter.biome()));
        register(context, "minecraft", "flower_default", new SimpleBlockFeature(BlockStateProvider.holderOf(Blocks.DANDELION)), count(4), surface);
        register(context, "minecraft", "patch_red_shrub", new SimpleBlockFeature(BlockStateProvider.holderOf(Blocks.DEAD_BUSH)), count(2), surface);
        register(context, "minecraft", "trees_plains", new TreeFeature(Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState(), 4), count(1), surface);
        // Vanilla grows spruce trees here; this stub uses oak logs and leaves.
        register(context, "minecraft", "trees_old_growth_spruce_taiga", new TreeFeature(Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(), 9), count(2), surface);
        // Vanilla spreads iron, gold and diamond ore over triangular height ranges and coal_upper
        // from Y 136 upward; here every ore is uniform over the range given.
        ore(context, "ore_coal_upper", Blocks.COAL_ORE, 8, 20, 0, 160);
        ore(context, "ore_iron_middle", Blocks.IRON_ORE, 8, 10, -24, 56);
        ore(context, "ore_gold", Blocks.GOLD_ORE, 6, 4, -64, 32);
        ore(context, "ore_diamond", Blocks.DIAMOND_ORE, 4, 7, -64, -48);
    }

    private static void ore(BootstrapContext<PlacedFeature> context, String name, net.minecraft.world.level.block.Block ore, int size, int count,
            int minY, int maxY) {
        BlockPredicate stone = BlockPredicate.matchesBlocks(Blocks.STONE, Blocks.DEEPSLATE, Blocks.TUFF);
        register(context, "minecraft", name, new OreFeature(List.of(new OreConfiguration.TargetBlockState(stone, ore.defaultBlockState())), size),
                count(count), List.of(inSquare(), uniformHeight(minY, maxY), BiomeFilter.biome()));
    }

    private static void register(BootstrapContext<PlacedFeature> context, String namespace, String path, Feature feature, PlacementModifier first,
            List<PlacementModifier> rest) {
        List<PlacementModifier> modifiers = new java.util.ArrayList<>();
        modifiers.add(first);
        modifiers.addAll(rest);
        context.register(key(namespace, path), new PlacedFeature(Holder.direct(feature), modifiers));
    }

    /** Repeats the position count times. */
    public static PlacementModifier count(int count) {
        return simple((context, random, pos, output) -> { for (int i = 0; i < count; i++) output.accept(pos); });
    }
    /** Moves the position to a random column of its chunk. */
    public static PlacementModifier inSquare() {
        return simple((context, random, pos, output) -> output.accept(pos.offset(random.nextInt(16), 0, random.nextInt(16))));
    }
    /** Moves the position to the heightmap's first free Y. */
    public static PlacementModifier heightmap(Heightmap.Types type) {
        return simple((context, random, pos, output) -> {
            int y = context.getHeight(type, pos.getX(), pos.getZ());
            if (y > context.getMinY()) output.accept(new BlockPos(pos.getX(), y, pos.getZ()));
        });
    }
    /** Moves the position to a uniform Y between minY and maxY (inclusive, absolute). */
    public static PlacementModifier uniformHeight(int minY, int maxY) {
        // If maxY is below minY, nextInt gets a non-positive bound and throws, where vanilla's
        // uniform height logs a warning and uses minY.
        return simple((context, random, pos, output) -> output.accept(new BlockPos(pos.getX(), minY + random.nextInt(maxY - minY + 1), pos.getZ())));
    }

    @FunctionalInterface
    public interface Step { void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output); }

    public static PlacementModifier simple(Step step) {
        return new PlacementModifier() {
            @Override public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> output) {
                step.modify(context, random, pos, output);
            }
        };
    }
}
