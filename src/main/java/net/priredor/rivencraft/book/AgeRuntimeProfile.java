/*
 * Immutable description of how an Age dimension generates: schema version, terrain kind, and
 * resource ids for noise, biomes and dimension type.
 */
package net.priredor.rivencraft.book;

import net.minecraft.resources.ResourceLocation;

public record AgeRuntimeProfile(
        int schemaVersion,
        Terrain terrain,
        ResourceLocation noiseSettings,
        ResourceLocation biomePreset,
        ResourceLocation dimensionType
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public enum Terrain { NOISE, FLAT, VOID }
}
