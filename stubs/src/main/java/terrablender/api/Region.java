// Stand-in for TerraBlender's Region: a weighted biome region that lists its biome mappings.
package terrablender.api;

import java.util.function.Consumer;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public abstract class Region {
    private final Identifier name;
    private final RegionType type;
    private final int weight;

    protected Region(Identifier name, RegionType type, int weight) {
        this.name = name;
        this.type = type;
        this.weight = weight;
    }

    public RegionType getType() { return type; }

    /** Hands each (climate point, biome) pair of this region to the mapper. */
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Object, ResourceKey<Biome>>> mapper) {}
}
