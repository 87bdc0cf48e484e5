/*
 * Hooks vanilla carver generation at the point where it checks whether the chunk's carving mask is
 * empty. From there it hands PortCarverPages.carve this generator, the chunk, the random state,
 * the region's registries, the age's carver list, the level seed and that same mask.
 */
package net.priredor.rivencraft.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.priredor.rivencraft.age.PortCarverPages;
import net.priredor.rivencraft.age.PortFeatureChunkGenerator;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Runs the age's authored carvers inside vanilla carver generation, sharing
// the chunk's carving mask, when this generator is the base of the level's
// PortFeatureChunkGenerator.
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class AgeCarversMixin {
    /**
     * The local CarvingMask is captured at this call, so the authored carvers write into the same
     * mask instance the vanilla method holds.
     */
    @Inject(method = "generateCarvers", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/CarvingMask;isEmpty()Z"))
    private void rivencraft$authoredCarvers(ChunkAccess chunk, Blender blender, NoiseChunk noise, RandomState random,
            BiomeManager biomes, WorldGenRegion region, MaterialRule material, CallbackInfo callback, @Local CarvingMask mask) {
        // Without a generation region there is no level to look up, so nothing extra is carved.
        if (region == null) {
            return;
        }

        ServerLevel level = region.getLevel();
        // The identity check against base() limits this to the one noise generator wrapped by the
        // level's PortFeatureChunkGenerator. A null terrainFeatures means the age has no authored
        // carvers.
        if (level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator
                && generator.base() == (NoiseBasedChunkGenerator) (Object) this
                && generator.terrainFeatures() != null) {
            // The level seed is passed explicitly, so carver placement depends on the level's seed
            // and the age's carver list.
            PortCarverPages.carve(
                    (NoiseBasedChunkGenerator) (Object) this,
                    chunk,
                    random,
                    region.registryAccess(),
                    generator.terrainFeatures().carvers(),
                    level.getSeed(),
                    mask);
        }
    }
}
