// Stand-in for Minecraft's Nether material rules: bedrock floor, netherrack elsewhere.
package net.minecraft.data.worldgen.material;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class NetherMaterialRules {
    public static final ResourceKey<MaterialRule> NETHER = ResourceKey.create(Registries.MATERIAL_RULE, Identifier.withDefaultNamespace("nether"));

    private NetherMaterialRules() {}

    public static void bootstrap(BootstrapContext<MaterialRule> context) {
        // Vanilla adds a bedrock roof and biome surfaces such as nylium and soul sand; this rule
        // has neither.
        context.register(NETHER, MaterialRules.sequence(
                MaterialRules.ifTrue(MaterialRules.bottom(), MaterialRules.state(Blocks.BEDROCK.defaultBlockState())),
                MaterialRules.state(Blocks.NETHERRACK.defaultBlockState())));
    }
}
