package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Materials for an Age's rock features, one to 32 entries. The codec still reads the
 * single "material" field but only writes "materials".
 */
public record PortRockPlan(List<Identifier> materials) {
	/**
	 * The legacy single "material" field is read but never written, because its getter always
	 * supplies empty. A non-empty "materials" list takes precedence. With neither field present,
	 * the constructor rejects the resulting empty list.
	 */
	public static final Codec<PortRockPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Identifier.CODEC.optionalFieldOf("material").forGetter(plan -> Optional.empty()),
		Identifier.CODEC.listOf().optionalFieldOf("materials", List.of()).forGetter(PortRockPlan::materials)
	).apply(instance, (legacy, materials) -> new PortRockPlan(materials.isEmpty() ? legacy.map(List::of).orElse(List.of()) : materials)));

	/**
	 * 1 to 32 materials. List.copyOf also rejects null entries.
	 */
	public PortRockPlan {
		materials = List.copyOf(materials);
		if (materials.isEmpty() || materials.size() > 32) {
			throw new IllegalArgumentException("Rocks plan must contain 1–32 materials");
		}
	}

	public PortRockPlan(Identifier material) {
		this(List.of(material));
	}
}
