// Stand-in for Minecraft's Biome: a registry value carrying the biome's placed features.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.HolderCodecs;

public final class Biome {
    /** A list of biomes, written as ids (or a tag) and read back through the registry. */
    public static final Codec<Biome> DIRECT_CODEC = Codec.unit(Biome::new);
    /** A biome written as its id when registered, else inline. */
    public static final Codec<Holder<Biome>> CODEC = HolderCodecs.holder(Registries.BIOME, DIRECT_CODEC);
    public static final Codec<HolderSet<Biome>> LIST_CODEC = HolderCodecs.list(Registries.BIOME);
    private final BiomeGenerationSettings generationSettings;

    public Biome() { this(BiomeGenerationSettings.EMPTY); }
    public Biome(BiomeGenerationSettings generationSettings) { this.generationSettings = generationSettings; }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
}
