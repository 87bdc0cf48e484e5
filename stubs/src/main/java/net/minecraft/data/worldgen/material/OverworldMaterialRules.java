// Stand-in for Minecraft's Overworld material rules: bedrock floor, grass on top above water, sand on top below it, dirt under.
package net.minecraft.data.worldgen.material;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class OverworldMaterialRules {
    public static final ResourceKey<MaterialRule> OVERWORLD = ResourceKey.create(Registries.MATERIAL_RULE, Identifier.withDefaultNamespace("overworld"));

    private OverworldMaterialRules() {}

    public static void bootstrap(BootstrapContext<MaterialRule> context) {
        // Vanilla blends bedrock over several layers, adds deepslate and varies the surface by
        // biome; this rule does none of that.
        context.register(OVERWORLD, MaterialRules.sequence(
                MaterialRules.ifTrue(MaterialRules.bottom(), MaterialRules.state(Blocks.BEDROCK.defaultBlockState())),
                MaterialRules.ifTrue(MaterialRules.stoneDepth(0), MaterialRules.sequence(
                        MaterialRules.ifTrue(MaterialRules.aboveWater(), MaterialRules.state(Blocks.GRASS_BLOCK.defaultBlockState())),
                        MaterialRules.state(Blocks.SAND.defaultBlockState()))),
                MaterialRules.ifTrue(MaterialRules.stoneDepth(3), MaterialRules.state(Blocks.DIRT.defaultBlockState()))));
    }
}
