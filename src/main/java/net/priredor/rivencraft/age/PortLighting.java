/*
 * Maps lighting pages to three lighting levels and picks an age's dimension type from its
 * lighting, terrain and sky style. The codec stores the constant name in lower case. dimensionType
 * builds a rivencraft dimension type name, and isBright recognises the bright names it builds.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public enum PortLighting {
	NORMAL,
	DARK,
	BRIGHT;

	/**
	 * Decoding upper-cases the text first, so "dark" and "Dark" both give DARK; text matching no
	 * constant makes valueOf throw.
	 */
	public static final Codec<PortLighting> CODEC = Codec.STRING.xmap(
		value -> PortLighting.valueOf(value.toUpperCase(Locale.ROOT)),
		value -> value.name().toLowerCase(Locale.ROOT));

	public static PortLighting forPage(Identifier page) {
		if (!page.getNamespace().equals("rivencraft"))
			return null;
		return switch (page.getPath()) {
			case "lighting/normal" -> NORMAL;
			case "lighting/dark" -> DARK;
			case "lighting/bright" -> BRIGHT;
			default -> null;
		};
	}

	/**
	 * A dimension type with no registry key counts as not bright.
	 */
	public static boolean isBright(Level level) {
		return level.dimensionTypeRegistration().unwrapKey()
			.map(key -> {
				Identifier id = key.identifier();
				return id.getNamespace().equals("rivencraft") &&
					(id.getPath().equals("age_bright") || id.getPath().equals("age_cave_bright") || id.getPath().startsWith("age_bright_sky_") || id.getPath().startsWith("age_cave_bright_sky_"));
			}).orElse(false);
	}

	Holder<DimensionType> dimensionType(MinecraftServer server, PortAgeTerrain terrain,
		Holder<DimensionType> overworldType, PortSkyStyle sky) {
		boolean cave = terrain == PortAgeTerrain.CAVE;
		if (this == NORMAL && !cave && sky == PortSkyStyle.OVERWORLD)
			return overworldType;
		// Cave terrain has no normal variant, so NORMAL with CAVE falls through to age_dark, the
		// same as DARK on any terrain.
		String variant = this == BRIGHT ? (cave ? "age_cave_bright" : "age_bright")
			: this != DARK && !cave ? "age_normal" : "age_dark";
		// A sky style named X adds "_sky_x", so BRIGHT surface terrain looks up age_bright_sky_x;
		// getOrThrow fails if that type is not registered.
		if (sky != PortSkyStyle.OVERWORLD)
			variant = variant + "_sky_" + sky.name().toLowerCase(Locale.ROOT);
		return server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(ResourceKey.create(
			Registries.DIMENSION_TYPE, Identifier.fromNamespaceAndPath("rivencraft", variant)));
	}
}
