// Stand-in for Minecraft's End material rules: every default-block position becomes end stone.
package net.minecraft.data.worldgen.material;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class EndMaterialRules {
    public static final ResourceKey<MaterialRule> END = ResourceKey.create(Registries.MATERIAL_RULE, Identifier.withDefaultNamespace("end"));

    private EndMaterialRules() {}

    public static void bootstrap(BootstrapContext<MaterialRule> context) {
        // Vanilla keeps this rule inline in the End noise settings instead of registering it.
        context.register(END, MaterialRules.state(Blocks.END_STONE.defaultBlockState()));
    }
}
