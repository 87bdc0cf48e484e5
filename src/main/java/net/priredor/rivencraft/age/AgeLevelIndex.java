/*
 * Keeps a saved, per-world index of generated Ages. Each active id maps to a seed, and its
 * generation settings live in sparse side maps. A setting is written only when it differs from its
 * default, and the getters fill the default back in. Retired ids move to a separate set, so
 * `contains` still sees them and `add` refuses to reuse them. Every mutator calls `setDirty` so
 * the storage persists the change. `retire` throws the settings away, so
 * `restoreAfterFailedRetirement` needs the caller to hand them back.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class AgeLevelIndex extends SavedData {
	/**
	 * Only "ages" is required. Every other key falls back to an empty default, so a save missing a
	 * newer key still decodes. `retired` is written as a list copy and read back into an ordered
	 * set. Terrain is stored by enum name, and an unknown name makes `valueOf` throw. Decoded
	 * dungeon counts must lie in 1 to 32.
	 */
	private static final Codec<AgeLevelIndex> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.unboundedMap(Identifier.CODEC, Codec.LONG).fieldOf("ages").forGetter(index -> index.ages),
			Identifier.CODEC.listOf().optionalFieldOf("retired", List.of()).forGetter(index -> List.copyOf(index.retired)),
			Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC).optionalFieldOf("biome_overrides", Map.of())
					.forGetter(index -> index.biomeOverrides),
			Codec.unboundedMap(Identifier.CODEC, PortBiomePlan.CODEC).optionalFieldOf("biome_plans", Map.of())
					.forGetter(index -> index.biomePlans),
			Codec.unboundedMap(Identifier.CODEC, Codec.STRING.xmap(PortAgeTerrain::valueOf, Enum::name)).optionalFieldOf("terrain", Map.of())
					.forGetter(index -> index.terrain),
			Codec.unboundedMap(Identifier.CODEC, PortRockPlan.CODEC).optionalFieldOf("rocks", Map.of())
					.forGetter(index -> index.rocks),
			Codec.unboundedMap(Identifier.CODEC, PortVegetationPlan.CODEC).optionalFieldOf("vegetation", Map.of())
					.forGetter(index -> index.vegetation),
			Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 32)).optionalFieldOf("dungeons", Map.of())
					.forGetter(index -> index.dungeons),
			Codec.unboundedMap(Identifier.CODEC, PortLakePlan.CODEC).optionalFieldOf("lakes", Map.of())
					.forGetter(index -> index.lakes),
			Codec.unboundedMap(Identifier.CODEC, PortTerrainFeaturePlan.CODEC).optionalFieldOf("terrain_features", Map.of())
					.forGetter(index -> index.terrainFeatures),
			Codec.unboundedMap(Identifier.CODEC, PortLighting.CODEC).optionalFieldOf("lighting", Map.of())
					.forGetter(index -> index.lighting),
			Codec.unboundedMap(Identifier.CODEC, PortSkyStyle.CODEC).optionalFieldOf("sky", Map.of())
					.forGetter(index -> index.sky),
			Codec.unboundedMap(Identifier.CODEC, PortAgeColors.CODEC).optionalFieldOf("colors", Map.of())
					.forGetter(index -> index.colors),
			Codec.unboundedMap(Identifier.CODEC, PortDayCycle.CODEC).optionalFieldOf("day_cycles", Map.of())
					.forGetter(index -> index.dayCycles),
			Codec.unboundedMap(Identifier.CODEC, Codec.STRING).optionalFieldOf("display_names", Map.of())
					.forGetter(index -> index.displayNames)
	).apply(instance, (ages, retired, biomeOverrides, biomePlans, terrain, rocks, vegetation, dungeons, lakes,
			terrainFeatures, lighting, sky, colors, dayCycles, displayNames) ->
			new AgeLevelIndex(ages, retired, biomeOverrides, biomePlans, terrain, rocks, vegetation, dungeons, lakes,
					terrainFeatures, lighting, sky, colors, dayCycles, displayNames)));
	/**
	 * The no-argument constructor gives a fresh world an empty index; the codec handles loading
	 * and saving under rivencraft:runtime_ages.
	 */
	static final SavedDataType<AgeLevelIndex> TYPE =
			new SavedDataType<>(Identifier.fromNamespaceAndPath("rivencraft", "runtime_ages"), AgeLevelIndex::new, CODEC);

	/**
	 * Active Ages and their seeds. Presence here is what "indexed" means for `displayName`,
	 * `setDisplayName`, `retire` and `reseed`.
	 */
	private final Map<Identifier, Long> ages;
	/**
	 * Retired ids. `add`, `retire` and `restoreAfterFailedRetirement` keep this set disjoint from
	 * `ages`.
	 */
	private final Set<Identifier> retired;
	/**
	 * Legacy single-biome entries. Nothing in this class adds to it; it is only read as a fallback
	 * in `biomePlan` and cleared on removal.
	 */
	private final Map<Identifier, Identifier> biomeOverrides;
	private final Map<Identifier, PortBiomePlan> biomePlans;
	private final Map<Identifier, PortAgeTerrain> terrain;
	private final Map<Identifier, PortRockPlan> rocks;
	private final Map<Identifier, PortVegetationPlan> vegetation;
	/**
	 * Holds only counts above zero; a missing id reads as 0.
	 */
	private final Map<Identifier, Integer> dungeons;
	private final Map<Identifier, PortLakePlan> lakes;
	private final Map<Identifier, PortTerrainFeaturePlan> terrainFeatures;
	private final Map<Identifier, PortLighting> lighting;
	private final Map<Identifier, PortSkyStyle> sky;
	private final Map<Identifier, PortAgeColors> colors;
	private final Map<Identifier, PortDayCycle> dayCycles;
	/**
	 * Not cleared by `retire`. A retired Age keeps its stored name, but `displayName` hides it
	 * until the Age is restored.
	 */
	private final Map<Identifier, String> displayNames;

	private AgeLevelIndex() {
		this.ages = new LinkedHashMap<>();
		this.retired = new LinkedHashSet<>();
		this.biomeOverrides = new LinkedHashMap<>();
		this.biomePlans = new LinkedHashMap<>();
		this.terrain = new LinkedHashMap<>();
		this.rocks = new LinkedHashMap<>();
		this.vegetation = new LinkedHashMap<>();
		this.dungeons = new LinkedHashMap<>();
		this.lakes = new LinkedHashMap<>();
		this.terrainFeatures = new LinkedHashMap<>();
		this.lighting = new LinkedHashMap<>();
		this.sky = new LinkedHashMap<>();
		this.colors = new LinkedHashMap<>();
		this.dayCycles = new LinkedHashMap<>();
		this.displayNames = new LinkedHashMap<>();
	}

	/**
	 * Copies each input into a mutable linked collection. The codec defaults are immutable
	 * `Map.of`/`List.of`, and later mutators must still be able to write.
	 */
	private AgeLevelIndex(Map<Identifier, Long> ages, List<Identifier> retired, Map<Identifier, Identifier> biomeOverrides,
			Map<Identifier, PortBiomePlan> biomePlans, Map<Identifier, PortAgeTerrain> terrain, Map<Identifier, PortRockPlan> rocks,
			Map<Identifier, PortVegetationPlan> vegetation, Map<Identifier, Integer> dungeons, Map<Identifier, PortLakePlan> lakes,
			Map<Identifier, PortTerrainFeaturePlan> terrainFeatures, Map<Identifier, PortLighting> lighting,
			Map<Identifier, PortSkyStyle> sky, Map<Identifier, PortAgeColors> colors, Map<Identifier, PortDayCycle> dayCycles,
			Map<Identifier, String> displayNames) {
		this.ages = new LinkedHashMap<>(ages);
		this.retired = new LinkedHashSet<>(retired);
		this.biomeOverrides = new LinkedHashMap<>(biomeOverrides);
		this.biomePlans = new LinkedHashMap<>(biomePlans);
		this.terrain = new LinkedHashMap<>(terrain);
		this.rocks = new LinkedHashMap<>(rocks);
		this.vegetation = new LinkedHashMap<>(vegetation);
		this.dungeons = new LinkedHashMap<>(dungeons);
		this.lakes = new LinkedHashMap<>(lakes);
		this.terrainFeatures = new LinkedHashMap<>(terrainFeatures);
		this.lighting = new LinkedHashMap<>(lighting);
		this.sky = new LinkedHashMap<>(sky);
		this.colors = new LinkedHashMap<>(colors);
		this.dayCycles = new LinkedHashMap<>(dayCycles);
		this.displayNames = new LinkedHashMap<>(displayNames);
	}

	/**
	 * Returns null for unknown and retired ids, even when a name is still stored for them.
	 */
	String displayName(Identifier id) {
		return ages.containsKey(id) ? displayNames.get(id) : null;
	}

	/**
	 * The 32-character limit is checked before stripping. "  Riven  " (9 characters) passes and is
	 * stored as "Riven", but 34 characters with two padding spaces is rejected.
	 */
	void setDisplayName(Identifier id, String name) {
		if (!ages.containsKey(id))
			throw new IllegalArgumentException("Age not indexed: " + id);
		if (name == null || name.isBlank() || name.length() > 32)
			throw new IllegalArgumentException("Invalid Age display name");
		displayNames.put(id, name.strip());
		setDirty();
	}

	/**
	 * Immutable snapshot; callers cannot change the index through it.
	 */
	Map<Identifier, Long> entries() {
		return Map.copyOf(ages);
	}

	/**
	 * Also true for retired ids, which is how `add` keeps a retired id from being created again.
	 */
	boolean contains(Identifier id) {
		return ages.containsKey(id) || retired.contains(id);
	}

	Long seed(Identifier id) {
		return ages.get(id);
	}

	/**
	 * A stored plan wins. Otherwise a legacy override is wrapped as a SINGLE distribution of one
	 * biome. With neither, the result is null.
	 */
	PortBiomePlan biomePlan(Identifier id) {
		PortBiomePlan plan = biomePlans.get(id);
		if (plan != null)
			return plan;
		// Older saves stored a single biome override instead of a plan
		Identifier old = biomeOverrides.get(id);
		return old == null ? null : new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(old));
	}

	/**
	 * The `getOrDefault` getters return the default for any id, unknown ones included. The plain
	 * `get` getters return null when nothing is stored.
	 */
	PortAgeTerrain terrain(Identifier id) { return terrain.getOrDefault(id, PortAgeTerrain.STANDARD); }
	PortRockPlan rocks(Identifier id) { return rocks.get(id); }
	PortVegetationPlan vegetation(Identifier id) { return vegetation.get(id); }
	int dungeons(Identifier id) { return dungeons.getOrDefault(id, 0); }
	PortLakePlan lakes(Identifier id) { return lakes.get(id); }
	PortTerrainFeaturePlan terrainFeatures(Identifier id) { return terrainFeatures.get(id); }
	PortLighting lighting(Identifier id) { return lighting.getOrDefault(id, PortLighting.NORMAL); }
	PortSkyStyle sky(Identifier id) { return sky.getOrDefault(id, PortSkyStyle.OVERWORLD); }
	PortAgeColors colors(Identifier id) { return colors.getOrDefault(id, PortAgeColors.NATIVE); }
	/**
	 * Snapshots contain only Ages whose profile differs from the default.
	 */
	Map<Identifier, PortAgeColors> colors() { return Map.copyOf(colors); }
	PortDayCycle dayCycle(Identifier id) { return dayCycles.getOrDefault(id, PortDayCycle.NATIVE); }
	Map<Identifier, PortDayCycle> dayCycles() { return Map.copyOf(dayCycles); }

	/**
	 * Rejects ids that are active or retired. Defaults are stored by omission. `colorProfile` and
	 * `dayCycle` must be non-null because `equals` is called on them. Terrain, lighting and sky
	 * are compared by reference against their default constants.
	 */
	void add(Identifier id, long seed, PortBiomePlan biomePlan, PortAgeTerrain ageTerrain,
			PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeonCount,
			PortLakePlan lakePlan, PortTerrainFeaturePlan terrainFeaturePlan,
			PortLighting light, PortSkyStyle skyStyle, PortAgeColors colorProfile, PortDayCycle dayCycle) {
		if (contains(id))
			throw new IllegalArgumentException("Age already exists: " + id);
		ages.put(id, seed);
		if (biomePlan != null)
			biomePlans.put(id, biomePlan);
		if (ageTerrain != PortAgeTerrain.STANDARD)
			terrain.put(id, ageTerrain);
		if (rockPlan != null)
			rocks.put(id, rockPlan);
		if (vegetationPlan != null)
			vegetation.put(id, vegetationPlan);
		if (dungeonCount > 0)
			dungeons.put(id, dungeonCount);
		if (lakePlan != null)
			lakes.put(id, lakePlan);
		if (terrainFeaturePlan != null)
			terrainFeatures.put(id, terrainFeaturePlan);
		if (light != PortLighting.NORMAL)
			lighting.put(id, light);
		if (skyStyle != PortSkyStyle.OVERWORLD)
			sky.put(id, skyStyle);
		if (!colorProfile.equals(PortAgeColors.NATIVE))
			colors.put(id, colorProfile);
		if (!dayCycle.equals(PortDayCycle.NATIVE))
			dayCycles.put(id, dayCycle);
		setDirty();
	}

	/**
	 * An unknown id passes through as a no-op that still marks the data dirty. Unlike `retire`,
	 * this also drops the display name.
	 */
	void discardCreation(Identifier id) {
		if (retired.contains(id))
			throw new IllegalArgumentException("Cannot discard a retired Age: " + id);
		removeActive(id);
		displayNames.remove(id);
		setDirty();
	}

	/**
	 * Leaves `retired` and `displayNames` untouched; callers decide about those.
	 */
	private void removeActive(Identifier id) {
		ages.remove(id);
		biomeOverrides.remove(id);
		biomePlans.remove(id);
		terrain.remove(id);
		rocks.remove(id);
		vegetation.remove(id);
		dungeons.remove(id);
		lakes.remove(id);
		terrainFeatures.remove(id);
		lighting.remove(id);
		sky.remove(id);
		colors.remove(id);
		dayCycles.remove(id);
	}

	/**
	 * The display name is kept, so restoring brings it back.
	 */
	void retire(Identifier id) {
		if (!ages.containsKey(id))
			throw new IllegalArgumentException("Age not indexed: " + id);
		removeActive(id);
		retired.add(id);
		setDirty();
	}

	/**
	 * The id must currently be retired. The settings passed in are applied with the same
	 * omit-if-default rules as `add`, because `retire` discarded the originals.
	 */
	void restoreAfterFailedRetirement(Identifier id, long seed, PortBiomePlan biomePlan,
			PortAgeTerrain ageTerrain, PortRockPlan rockPlan, PortVegetationPlan vegetationPlan,
			int dungeonCount, PortLakePlan lakePlan, PortTerrainFeaturePlan terrainFeaturePlan,
			PortLighting light, PortSkyStyle skyStyle, PortAgeColors colorProfile, PortDayCycle dayCycle) {
		if (!retired.remove(id))
			throw new IllegalStateException("Age is not retired: " + id);
		ages.put(id, seed);
		if (biomePlan != null)
			biomePlans.put(id, biomePlan);
		if (ageTerrain != PortAgeTerrain.STANDARD)
			terrain.put(id, ageTerrain);
		if (rockPlan != null)
			rocks.put(id, rockPlan);
		if (vegetationPlan != null)
			vegetation.put(id, vegetationPlan);
		if (dungeonCount > 0)
			dungeons.put(id, dungeonCount);
		if (lakePlan != null)
			lakes.put(id, lakePlan);
		if (terrainFeaturePlan != null)
			terrainFeatures.put(id, terrainFeaturePlan);
		if (light != PortLighting.NORMAL)
			lighting.put(id, light);
		if (skyStyle != PortSkyStyle.OVERWORLD)
			sky.put(id, skyStyle);
		if (!colorProfile.equals(PortAgeColors.NATIVE))
			colors.put(id, colorProfile);
		if (!dayCycle.equals(PortDayCycle.NATIVE))
			dayCycles.put(id, dayCycle);
		setDirty();
	}

	/**
	 * Changes only the seed; every stored setting stays as it was.
	 */
	void reseed(Identifier id, long seed) {
		if (!ages.containsKey(id))
			throw new IllegalArgumentException("Age not indexed: " + id);
		ages.put(id, seed);
		setDirty();
	}
}
