/*
 * Pairs a distribution mode with a list of biome ids and a native biome kind. CODEC decodes both
 * enums from their names and reads the biomes as an id list, with native_kind falling back to
 * TERRAIN when absent. Every instance, whether decoded or built through either constructor, passes
 * the compact constructor's checks and holds an immutable copy of the list.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.minecraft.resources.Identifier;

/** Authored biome distribution and its biome pool. */
public record PortBiomePlan(
        Distribution distribution,
        List<Identifier> biomes,
        NativeBiomeKind nativeKind) {
    public enum Distribution { NATIVE, SINGLE, TILED, GRID, TINY, SMALL, MEDIUM, LARGE, HUGE }

    /**
     * Enum fields decode through valueOf, which rejects an unknown name with
     * IllegalArgumentException.
     */
    public static final Codec<PortBiomePlan> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.STRING.xmap(Distribution::valueOf, Enum::name)
                            .fieldOf("distribution").forGetter(PortBiomePlan::distribution),
                    Identifier.CODEC.listOf().fieldOf("biomes")
                            .forGetter(PortBiomePlan::biomes),
                    Codec.STRING.xmap(NativeBiomeKind::valueOf, Enum::name)
                            .optionalFieldOf("native_kind", NativeBiomeKind.TERRAIN)
                            .forGetter(PortBiomePlan::nativeKind))
                    .apply(instance, PortBiomePlan::new));

    public PortBiomePlan(Distribution distribution, List<Identifier> biomes) {
        this(distribution, biomes, NativeBiomeKind.TERRAIN);
    }

    /**
     * A non-TERRAIN kind needs NATIVE with at least one biome, SINGLE needs exactly one, and TILED
     * through HUGE need at least two, so TILED with one biome is rejected while NATIVE with
     * TERRAIN may be empty.
     */
    public PortBiomePlan {
        Objects.requireNonNull(nativeKind, "nativeKind");
        if (nativeKind != NativeBiomeKind.TERRAIN
                && (distribution != Distribution.NATIVE || biomes.isEmpty())) {
            throw new IllegalArgumentException(
                    "A native family requires a nonempty Native pool");
        }
        biomes = List.copyOf(biomes);
        if (distribution == null
                || distribution == Distribution.SINGLE && biomes.size() != 1
                || distribution != Distribution.NATIVE
                        && distribution != Distribution.SINGLE && biomes.size() < 2) {
            throw new IllegalArgumentException("Invalid authored biome distribution");
        }
    }
}
