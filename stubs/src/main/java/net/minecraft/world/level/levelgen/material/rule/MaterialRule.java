// Stand-in for Minecraft's MaterialRule: picks the block a generator puts at a terrain position (the 26.x name of surface rules).
package net.minecraft.world.level.levelgen.material.rule;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.HolderCodecs;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRules;

public interface MaterialRule {
    Codec<MaterialRule> DIRECT_CODEC = Codec.lazyInitialized(() -> Codec.STRING.dispatch("type", MaterialRule::type, MaterialRules::ruleCodec));
    /** A registered rule is written as its id, any other inline. */
    Codec<Holder<MaterialRule>> HOLDER_CODEC = HolderCodecs.holder(Registries.MATERIAL_RULE, DIRECT_CODEC);

    /** The state for this position, or null when the rule does not apply. */
    BlockState apply(MaterialRules.Context context);

    String type();
}
