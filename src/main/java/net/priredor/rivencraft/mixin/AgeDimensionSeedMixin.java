/*
 * Replaces the seed that the dynamic dimension registry computes while creating a level, so a
 * dimension registered for an age uses the seed stored in its age definition. The handler looks
 * the new dimension up in the age registry saved data reached through the overworld argument.
 */
package net.priredor.rivencraft.mixin;

import dev.galacticraft.dynamicdimensions.impl.DynamicDimensionRegistryImpl;

import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Make dynamic Riven age dimensions generate from the stable seed persisted in their age
 * definition.
 */
@Mixin(value = DynamicDimensionRegistryImpl.class, remap = false)
public abstract class AgeDimensionSeedMixin {
    /**
     * Targets the first long local of createDynamicLevel, treated as its seed, and rewrites the
     * value at each store to it.
     */
    @ModifyVariable(
            method = "createDynamicLevel(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/level/storage/WorldData;Lnet/minecraft/world/level/dimension/LevelStem;Lnet/minecraft/server/level/ServerLevel;)Lnet/minecraft/server/level/ServerLevel;",
            at = @At("STORE"),
            ordinal = 0,
            remap = false
    )
    private long rivencraft$useSavedAgeSeed(long defaultSeed, ResourceKey<Level> dimension, WorldData worldData, LevelStem stem, ServerLevel overworld) {
        // An empty lookup keeps defaultSeed, so dimensions that belong to no age generate exactly
        // as the registry computed.
        return AgeRegistrySavedData.get(overworld).findByDimension(dimension.location())
                .map(AgeDefinition::seed)
                .orElse(defaultSeed);
    }
}
