/*
 * Holds the lake options for one Age and maps a lake page to the vanilla placed feature that
 * builds it. The validation sits in the record constructors, so decoding through the codecs also
 * fails on bad data.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.Identifier;

/** Lake choices for one Age: pairs of lake page and fluid. */
public record PortLakePlan(List<Choice> choices) {
	public record Choice(Identifier page, Identifier fluid) {
		public static final Codec<Choice> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Identifier.CODEC.fieldOf("page").forGetter(Choice::page),
				Identifier.CODEC.fieldOf("fluid").forGetter(Choice::fluid)
		).apply(instance, Choice::new));
		/**
		 * The page must be one of the three rivencraft lake pages, and the fluid must be non-null.
		 */
		public Choice { if (!isLake(page) || fluid == null) throw new IllegalArgumentException("Invalid lake choice"); }
	}

	public static final Codec<PortLakePlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Choice.CODEC.listOf().fieldOf("choices").forGetter(PortLakePlan::choices)
	).apply(instance, PortLakePlan::new));

	/**
	 * Stores a copy of the list and requires 1 to 32 choices.
	 */
	public PortLakePlan { choices = List.copyOf(choices); if (choices.isEmpty() || choices.size() > 32) throw new IllegalArgumentException("Lake plan must contain 1–32 choices"); }

	public static boolean isLake(Identifier page) {
		return page != null && page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
			case "feature/surface_lakes", "feature/deep_lakes", "feature/lava_lakes" -> true;
			default -> false;
		};
	}

	/**
	 * Expects a non-null page; unlike isLake, it does no null check.
	 */
	public static boolean isDeep(Identifier page) { return page.getPath().equals("feature/deep_lakes"); }

	/** Vanilla placed lava-lake feature used for a lake page. */
	public static Identifier placedFeature(Identifier page) {
		if (!isLake(page)) throw new IllegalArgumentException("Unsupported lake page " + page);
		// Deep lakes use the underground lava lake, while surface and lava lake pages both use the
		// surface one.
		return Identifier.withDefaultNamespace(isDeep(page) ? "lake_lava_underground" : "lake_lava_surface");
	}
}
