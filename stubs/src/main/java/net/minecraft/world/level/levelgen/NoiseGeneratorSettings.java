// Stand-in for Minecraft's NoiseGeneratorSettings: the settings of a noise generator (plain router), with the vanilla preset keys.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.data.worldgen.material.EndMaterialRules;
import net.minecraft.data.worldgen.material.NetherMaterialRules;
import net.minecraft.data.worldgen.material.OverworldMaterialRules;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
        Holder<MaterialRule> materialRule, List<Climate.ParameterPoint> spawnTarget, int seaLevel, boolean disableMobGeneration,
        Optional<Aquifers> aquifers, boolean useLegacyRandomSource, List<Identifier> debugFunctions) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld"), LARGE_BIOMES = key("large_biomes"),
            AMPLIFIED = key("amplified"), NETHER = key("nether"), END = key("end"), CAVES = key("caves"),
            FLOATING_ISLANDS = key("floating_islands");

    /** Plain aquifer switch: whether fluid fills below sea level inside hollows. */
    public record Aquifers(boolean enabled) {}

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla presets; expects the material rules (MaterialRules keys) to be registered already. */
    public static void bootstrap(BootstrapContext<NoiseGeneratorSettings> context) {
        var rules = context.lookup(Registries.MATERIAL_RULE);
        Holder<MaterialRule> overworld = rules.getOrThrow(OverworldMaterialRules.OVERWORLD);
        BlockState stone = Blocks.STONE.defaultBlockState(), water = Blocks.WATER.defaultBlockState();
        context.register(OVERWORLD, preset(-64, 384, stone, water, new NoiseRouter(64, 0, 0), overworld, 63));
        context.register(LARGE_BIOMES, preset(-64, 384, stone, water, new NoiseRouter(64, 0, 0), overworld, 63));
        context.register(AMPLIFIED, preset(-64, 384, stone, water, new NoiseRouter(96, 0, 0), overworld, 63));
        context.register(CAVES, preset(-64, 192, stone, water, new NoiseRouter(128, 0, 40), overworld, 32));
        context.register(FLOATING_ISLANDS, preset(0, 256, stone, water, new NoiseRouter(0, 0, 0), overworld, -64));
        context.register(NETHER, preset(0, 128, Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(),
                new NoiseRouter(128, 24, 96), rules.getOrThrow(NetherMaterialRules.NETHER), 32));
        context.register(END, preset(0, 128, Blocks.END_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(),
                new NoiseRouter(56, 0, 0), rules.getOrThrow(EndMaterialRules.END), 0));
    }

    private static NoiseGeneratorSettings preset(int minY, int height, BlockState block, BlockState fluid, NoiseRouter router,
            Holder<MaterialRule> rule, int seaLevel) {
        // Every preset gets noise sizes 1 and 2, aquifers on, mob generation on, no spawn target
        // and the newer random source; in Minecraft the End and floating islands use sizes 2 and
        // 1, the overworld has a spawn target, and the Nether and End turn aquifers off and use
        // the legacy random source.
        return new NoiseGeneratorSettings(new NoiseSettings(minY, height, 1, 2), block, fluid, router, rule, List.of(), seaLevel,
                false, Optional.of(new Aquifers(true)), false, List.of());
    }
}
