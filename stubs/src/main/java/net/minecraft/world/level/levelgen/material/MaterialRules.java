// Stand-in for Minecraft's MaterialRules: builders, conditions and codecs of material rules (plain: biome, stone depth, water and bottom tests).
package net.minecraft.world.level.levelgen.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public final class MaterialRules {
    private MaterialRules() {}

    /** What a rule sees: the column's biome, how deep below the open surface this block is (0 = top), its Y, sea level and floor. */
    public record Context(Holder<Biome> biome, int depth, int y, int seaLevel, int minY) {}

    public interface Condition {
        Codec<Condition> CODEC = Codec.lazyInitialized(() -> Codec.STRING.dispatch("type", Condition::type, MaterialRules::conditionCodec));
        boolean test(Context context);
        String type();
    }

    public record Sequence(List<MaterialRule> sequence) implements MaterialRule {
        public BlockState apply(Context context) {
            for (MaterialRule rule : sequence) { BlockState state = rule.apply(context); if (state != null) return state; }
            return null;
        }
        public String type() { return "sequence"; }
    }
    public record IfTrue(Condition ifTrue, MaterialRule thenRun) implements MaterialRule {
        public BlockState apply(Context context) { return ifTrue.test(context) ? thenRun.apply(context) : null; }
        public String type() { return "condition"; }
    }
    public record Block(BlockState resultState) implements MaterialRule {
        public BlockState apply(Context context) { return resultState; }
        public String type() { return "block"; }
    }
    public record Reference(Holder<MaterialRule> rule) implements MaterialRule {
        public BlockState apply(Context context) { return rule.value().apply(context); }
        public String type() { return "reference"; }
    }
    public record BiomeCondition(List<ResourceKey<Biome>> biomes) implements Condition {
        public boolean test(Context context) { return biomes.stream().anyMatch(context.biome()::is); }
        public String type() { return "biome"; }
    }
    /**
     * Only the "offset" field is read, and the depth is compared with it directly. Minecraft's
     * surface rule stone depth condition also reads add_surface_depth, secondary_depth_range and
     * surface_type. Its limit can grow with the surface depth and a noise-based range, and it can
     * measure from the ceiling as well as the floor.
     */
    public record StoneDepth(int maxDepth) implements Condition {
        public boolean test(Context context) { return context.depth() <= maxDepth; }
        public String type() { return "stone_depth"; }
    }
    public record AboveWater() implements Condition {
        public boolean test(Context context) { return context.y() >= context.seaLevel() - 1; }
        public String type() { return "above_water"; }
    }
    public record Bottom() implements Condition {
        public boolean test(Context context) { return context.y() <= context.minY(); }
        public String type() { return "bottom"; }
    }

    public static MaterialRule sequence(MaterialRule... rules) { return new Sequence(List.of(rules)); }
    public static MaterialRule ifTrue(Condition condition, MaterialRule rule) { return new IfTrue(condition, rule); }
    public static MaterialRule state(BlockState state) { return new Block(state); }
    /** A rule that defers to the registered rule under key. */
    public static MaterialRule getRule(HolderLookup<MaterialRule> rules, ResourceKey<MaterialRule> key) { return new Reference(rules.getOrThrow(key)); }
    @SafeVarargs
    public static Condition isBiome(HolderLookup<Biome> biomes, ResourceKey<Biome>... keys) { return new BiomeCondition(List.of(keys)); }
    public static Condition stoneDepth(int maxDepth) { return new StoneDepth(maxDepth); }
    public static Condition aboveWater() { return new AboveWater(); }
    public static Condition bottom() { return new Bottom(); }

    private static final Codec<BlockState> STATE_CODEC = Identifier.CODEC.xmap(
            id -> BuiltInRegistries.BLOCK.getValue(id).defaultBlockState(), state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()));

    public static MapCodec<? extends MaterialRule> ruleCodec(String type) {
        return switch (type) {
            case "sequence" -> MaterialRule.DIRECT_CODEC.listOf().fieldOf("sequence").xmap(Sequence::new, Sequence::sequence);
            case "condition" -> RecordCodecBuilder.<IfTrue>mapCodec(instance -> instance.group(
                    Condition.CODEC.fieldOf("if_true").forGetter(IfTrue::ifTrue),
                    MaterialRule.DIRECT_CODEC.fieldOf("then_run").forGetter(IfTrue::thenRun)).apply(instance, IfTrue::new));
            case "block" -> STATE_CODEC.fieldOf("result_state").xmap(Block::new, Block::resultState);
            case "reference" -> MaterialRule.HOLDER_CODEC.fieldOf("rule").xmap(Reference::new, Reference::rule);
            default -> throw new IllegalArgumentException("Unknown material rule type " + type);
        };
    }

    public static MapCodec<? extends Condition> conditionCodec(String type) {
        return switch (type) {
            case "biome" -> ResourceKey.codec(Registries.BIOME).listOf().fieldOf("biome_is").xmap(BiomeCondition::new, BiomeCondition::biomes);
            case "stone_depth" -> Codec.INT.fieldOf("offset").xmap(StoneDepth::new, StoneDepth::maxDepth);
            case "above_water" -> MapCodec.unit(AboveWater::new);
            case "bottom" -> MapCodec.unit(Bottom::new);
            default -> throw new IllegalArgumentException("Unknown material condition type " + type);
        };
    }
}
