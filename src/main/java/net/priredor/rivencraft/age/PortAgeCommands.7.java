package net.priredor.rivencraft.age;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class PortAgeCommands {
	/**
	 * Each check below runs the resolver twice or more on the same seed and terrain. Any
	 * IllegalStateException is turned into a failure message and a result of 0, as is the
	 * IllegalArgumentException from valueOf for an unknown terrain name.
	 */
	private static int probeEnvironment(CommandContext<CommandSourceStack> context) {
		try {
			long seed = LongArgumentType.getLong(context, "seed");
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			var base = PortEnvironmentSelection.resolve(List.of(), seed, terrain);
			var explicitPages = List.of(
				Identifier.fromNamespaceAndPath("rivencraft", "weather/storm"),
				Identifier.fromNamespaceAndPath("rivencraft", "lighting/bright")
			);
			var combined = PortEnvironmentSelection.resolve(explicitPages, seed, terrain);
			var weather = PortEnvironmentSelection.resolve(List.of(explicitPages.get(0)), seed, terrain);
			var lighting = PortEnvironmentSelection.resolve(List.of(explicitPages.get(1)), seed, terrain);
			// Resolving with no pages a second time must give an equal result, so that selection
			// depends only on seed and terrain.
			var repeat = PortEnvironmentSelection.resolve(List.of(), seed, terrain);
			// A weather page must not change lighting, a lighting page must not change weather,
			// and neither may change sky. On CAVE terrain an explicit storm page still resolves to
			// weather OFF.
			if (!base.equals(repeat) || combined.lighting() != PortLighting.BRIGHT
				|| combined.weather() != (terrain == PortAgeTerrain.CAVE ? PortWeatherMode.OFF : PortWeatherMode.STORM)
				|| weather.lighting() != base.lighting() || lighting.weather() != base.weather()
				|| combined.sky() != base.sky() || weather.sky() != base.sky() || lighting.sky() != base.sky()) {
				throw new IllegalStateException("Environment selection invariant failed");
			}
			// Each sky page forces its own style, whether it appears alone or together with the
			// weather and lighting pages, and leaves weather and lighting as they would be without
			// it.
			for (PortSkyStyle expectedSky : PortSkyStyle.values()) {
				Identifier skyPage = Identifier.fromNamespaceAndPath("rivencraft", "sky/" + expectedSky.name().toLowerCase(Locale.ROOT));
				var skyOnly = PortEnvironmentSelection.resolve(List.of(skyPage), seed, terrain);
				var allExplicit = PortEnvironmentSelection.resolve(List.of(skyPage, explicitPages.get(0), explicitPages.get(1)), seed, terrain);
				if (skyOnly.sky() != expectedSky || allExplicit.sky() != expectedSky
					|| skyOnly.weather() != base.weather() || skyOnly.lighting() != base.lighting()
					|| allExplicit.weather() != combined.weather() || allExplicit.lighting() != combined.lighting()) {
					throw new IllegalStateException("Sky override/independence invariant failed: " + expectedSky);
				}
			}
			// A celestial page on its own must give the OVERWORLD sky and leave weather and
			// lighting at the seed defaults.
			for (String family : List.of("normal_time", "sun", "moon")) {
				Identifier celestialPage = Identifier.fromNamespaceAndPath("rivencraft", "celestial/" + family);
				var celestial = PortEnvironmentSelection.resolve(List.of(celestialPage), seed, terrain);
				if (celestial.sky() != PortSkyStyle.OVERWORLD || celestial.weather() != base.weather()
					|| celestial.lighting() != base.lighting()) {
					throw new IllegalStateException("Celestial-compatible sky fallback failed: " + family);
				}
				// An explicit sky page must win over a celestial page whichever of the two comes
				// first in the list.
				for (PortSkyStyle expectedSky : PortSkyStyle.values()) {
					Identifier skyPage = Identifier.fromNamespaceAndPath("rivencraft", "sky/" + expectedSky.name().toLowerCase(Locale.ROOT));
					if (PortSkyStyle.resolve(List.of(celestialPage, skyPage), seed) != expectedSky
						|| PortSkyStyle.resolve(List.of(skyPage, celestialPage), seed) != expectedSky) {
						throw new IllegalStateException("Explicit sky lost precedence for " + family);
					}
				}
			}
			context.getSource().sendSuccess(() -> Component.literal("Environment probe seed=" + seed
				+ " terrain=" + terrain + " selected=" + base + " explicit=" + combined
				+ " deterministic=true skyOverrides=true celestialFallback=true"), false);
			return 1;
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	private static int createLightingAge(CommandContext<CommandSourceStack> context) {
		try {
			PortLighting mode = PortLighting.valueOf(StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT));
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			var pages = List.of(
				Identifier.fromNamespaceAndPath("rivencraft", "lighting/" + mode.name().toLowerCase(Locale.ROOT)),
				Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT))
			);
			MinecraftServer server = context.getSource().getServer();
			var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
			// Weather is fixed to NORMAL so that only the chosen lighting mode differs between
			// ages made by this command.
			RuntimeAgeBackend.create(server, ageId(context), LongArgumentType.getLong(context, "seed"), biomes, terrain, null,
				null, 0, null, null, PortWeatherMode.NORMAL, mode);
			return probeLighting(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	private static int probeLighting(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		MinecraftServer server = context.getSource().getServer();
		var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		// Both brightness and the spawn darkness check sample the block two above the minimum
		// build height at x=0, z=0. Using RandomSource.create(0) gives the same darkness answer on
		// every run.
		context.getSource().sendSuccess(() -> Component.literal("Lighting probe " + id
			+ " type=" + level.dimensionTypeRegistration().unwrapKey().orElseThrow().identifier()
			+ " skylight=" + level.dimensionType().hasSkyLight()
			+ " ambient=" + level.dimensionType().ambientLight()
			+ " undergroundBrightness=" + level.getMaxLocalRawBrightness(new BlockPos(0, level.getMinY() + 2, 0))
			+ " vanillaDarkEnough=" + Monster.isDarkEnoughToSpawn(
				level, new BlockPos(0, level.getMinY() + 2, 0), RandomSource.create(0))
			+ " overworldSkylight=" + server.overworld().dimensionType().hasSkyLight()
			+ " overworldAmbient=" + server.overworld().dimensionType().ambientLight()
		), false);
		return 1;
	}

	private static int probeSurface(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		int x = IntegerArgumentType.getInteger(context, "x");
		int z = IntegerArgumentType.getInteger(context, "z");
		var highest = PortAgeTravel.highestObstruction(level, x, z);
		var landing = PortAgeTravel.findSurfaceLanding(level, x, z);
		context.getSource().sendSuccess(() -> Component.literal("Surface probe " + id
			+ " highest=" + highest + " landing=" + landing), false);
		// A result of 0 when there is no landing lets a caller tell from the command result that
		// the column has no surface.
		return landing == null ? 0 : 1;
	}

	private static int createWeatherAge(CommandContext<CommandSourceStack> context) {
		try {
			PortWeatherMode mode = PortWeatherMode.valueOf(StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT));
			Identifier id = ageId(context);
			MinecraftServer server = context.getSource().getServer();
			var pages = List.of(Identifier.fromNamespaceAndPath("rivencraft", "weather/" + mode.name().toLowerCase(Locale.ROOT)));
			var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
			// Terrain is fixed to FLAT so that only the weather mode varies.
			RuntimeAgeBackend.create(server, id, LongArgumentType.getLong(context, "seed"), biomes,
				PortAgeTerrain.FLAT, null, null, 0, null, null, mode);
			return probeWeather(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	private static int probeWeather(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		MinecraftServer server = context.getSource().getServer();
		var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		// Only a PortAgeLevel carries its own weather data and mode; any other level is reported
		// as not loaded.
		if (!(level instanceof PortAgeLevel portLevel)) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		var weather = portLevel.getWeatherData();
		context.getSource().sendSuccess(() -> Component.literal("Weather probe " + id
			+ " mode=" + portLevel.weatherMode()
			+ " raining=" + weather.isRaining()
			+ " thundering=" + weather.isThundering()
			+ " rainTicks=" + weather.getRainTime()
			+ " thunderTicks=" + weather.getThunderTime()
			+ " independent=" + (weather != server.getWeatherData())
			+ " overworldRaining=" + server.getWeatherData().isRaining()
			+ " overworldThundering=" + server.getWeatherData().isThundering()), false);
		return 1;
	}

	private static int createAge(CommandContext<CommandSourceStack> context, PortAgeTerrain terrain) {
		return createAge(context, terrain, null);
	}

	private static int createAge(CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomes) {
		return createAge(context, terrain, biomes, null);
	}

	private static int probeRocks(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		// Fails unless the age is loaded, uses the feature generator, and was created with a rocks
		// plan.
		if (level == null || !(level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator) || generator.rocks() == null) {
			context.getSource().sendFailure(Component.literal("Age has no loaded Rocks generator: " + id));
			return 0;
		}
		var materials = generator.rocks().materials().stream().map(BuiltInRegistries.BLOCK::getValue).toList();
			int count = 0;
		// Scans block columns x and z from 0 to 63, a 4x4 chunk area. Only the top block under the
		// MOTION_BLOCKING heightmap of each column is tested.
		for (int x = 0; x < 64; x++) {
			for (int z = 0; z < 64; z++) {
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
				var state = level.getBlockState(new BlockPos(x, y, z));
				if (materials.stream().anyMatch(state::is)) {
					count++;
				}
			}
		}
			// Copied into an effectively final local so the message lambda can capture it. The
			// count is also the command result.
			int placed = count;
			context.getSource().sendSuccess(() -> Component.literal("Rocks probe " + id
				+ " materials=" + generator.rocks().materials() + " count=" + placed), false);
			return placed;
	}

	private static int probeVegetation(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		int flowers = 0;
		int logs = 0;
		for (int x = 0; x < 64; x++) {
			for (int z = 0; z < 64; z++) {
				// Only y from 4 to 31 is scanned. Counts are per block, so one tree adds a log for
				// every log block inside that band.
				for (int y = 4; y < 32; y++) {
					var state = level.getBlockState(new BlockPos(x, y, z));
					if (state.is(BlockTags.FLOWERS)) {
						flowers++;
					}
					if (state.is(BlockTags.LOGS)) {
						logs++;
					}
				}
			}
		}
		int flowerCount = flowers;
		int logCount = logs;
		context.getSource().sendSuccess(() -> Component.literal("Vegetation probe " + id
			+ " flowers=" + flowerCount + " logs=" + logCount), false);
		return flowerCount + logCount;
	}

	private static PortVegetationPlan testVegetation() {
		ArrayList<Identifier> pages = new ArrayList<>();
		// Ten copies of each of the three vegetation pages, 30 pages in all.
		for (int index = 0; index < 10; index++) {
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/flowers"));
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/trees"));
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/huge_trees"));
		}
		return PortAuthoredWriting.vegetationPlan(pages);
	}

	private static int testDungeons() {
		Identifier page = Identifier.fromNamespaceAndPath("rivencraft", "feature/dungeons");
		return PortAuthoredWriting.dungeonCount(Collections.nCopies(8, page));
	}

	private static int createDungeonTerrain(CommandContext<CommandSourceStack> context) {
		try {
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			Identifier terrainPage = Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT));
			Identifier dungeon = Identifier.fromNamespaceAndPath("rivencraft", "feature/dungeons");
			Identifier caveTerrain = Identifier.fromNamespaceAndPath("rivencraft", "terrain/cave");
			// The terrain page goes first, followed by eight dungeon pages.
			ArrayList<Identifier> pages = new ArrayList<>(Collections.nCopies(8, dungeon));
			pages.addFirst(terrainPage);
			ArrayList<Identifier> caveMaximum = new ArrayList<>(Collections.nCopies(32, dungeon));
			caveMaximum.addFirst(caveTerrain);
			// With cave terrain, 32 dungeon pages must all count. The 33rd is added next and must
			// make supports reject the list.
			if (PortAuthoredWriting.dungeonCount(caveMaximum) != 32) {
				throw new IllegalStateException("Cave Dungeons stacking failed");
			}
				caveMaximum.add(dungeon);
				// These rule checks run before any age is created, so a changed cap, the
				// cave-with-surface-lakes rule or the flat and void restriction aborts the command
				// without building a dimension.
				if (PortAuthoredWriting.supports(caveMaximum)
					|| PortAuthoredWriting.supports(List.of(caveTerrain,
						Identifier.fromNamespaceAndPath("rivencraft", "feature/surface_lakes")))) {
					throw new IllegalStateException("Dungeon cap/lake restriction changed");
				}
				for (String lockedTerrain : List.of("flat", "void")) {
					if (PortAuthoredWriting.supports(List.of(dungeon,
						Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + lockedTerrain)))) {
						throw new IllegalStateException("Dungeons unexpectedly accepted unsupported terrain");
					}
				}
			MinecraftServer server = context.getSource().getServer();
			int count = PortAuthoredWriting.dungeonCount(pages);
			var biomes = PortAuthoredWriting.biomePlan(pages, server, LongArgumentType.getLong(context, "seed"));
			// The dungeon count comes from the same page list that drives the biome plan. A result
			// of 0 means no age was created, so the probe is skipped.
			int created = createAge(context, terrain, biomes, null, null, count);
			return created == 0 ? 0 : probeFeaturePlan(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	private static int probeDungeons(CommandContext<CommandSourceStack> context, int chunks) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null || !(level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator)) {
			context.getSource().sendFailure(Component.literal("Age has no loaded feature generator: " + id));
			return 0;
		}
			int count = generator.dungeons();
		int spawners = 0;
		// Loads chunks 0 to chunks-1 on both axes. Only block entity positions are visited, so
		// only spawner blocks that have a block entity are counted.
		for (int x = 0; x < chunks; x++) {
			for (int z = 0; z < chunks; z++) {
				var chunk = level.getChunk(x, z);
				for (BlockPos pos : chunk.getBlockEntitiesPos()) {
					if (chunk.getBlockState(pos).is(Blocks.SPAWNER)) {
						spawners++;
					}
				}
			}
		}
		int placed = spawners;
		context.getSource().sendSuccess(() -> Component.literal("Dungeons probe " + id
			+ " pages=" + count + " chunks=" + chunks + "x" + chunks + " spawners=" + placed), false);
		return placed;
	}

	private static PortLakePlan testLakes(long seed, boolean randomFluids) {
		ArrayList<Identifier> pages = new ArrayList<>();
		// 8 rounds of 3 lake features gives 24 feature pages. When randomFluids is false, each
		// feature page is preceded by a water block page, giving 48 pages.
		for (int index = 0; index < 8; index++) {
			for (String feature : List.of("surface_lakes", "deep_lakes", "lava_lakes")) {
				if (!randomFluids) {
					pages.add(PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water")));
				}
				pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/" + feature));
			}
		}
		return PortAuthoredWriting.lakePlan(pages, seed);
	}

	private static int probeLakes(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		var lakes = level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator
			? generator.lakes() : null;
		// Loads one ring of chunks beyond the 4x4 counted area first, so the counted chunks have
		// generated neighbours before they are scanned.
		for (int x = -1; x <= 4; x++) {
			for (int z = -1; z <= 4; z++) {
				level.getChunk(x, z);
			}
		}
		// Index 0 counts water and index 1 counts lava. An array is used because the lambda cannot
		// increment a local variable.
		int[] fluids = new int[2];
		for (int x = 0; x < 4; x++) {
			for (int z = 0; z < 4; z++) {
				level.getChunk(x, z).findBlocks(state -> state.is(Blocks.WATER) || state.is(Blocks.LAVA),
					(pos, state) -> fluids[state.is(Blocks.WATER) ? 0 : 1]++);
			}
		}
			int waterCount = fluids[0];
			int lavaCount = fluids[1];
			context.getSource().sendSuccess(() -> Component.literal("Lakes probe " + id
				+ " pages=" + (lakes == null ? 0 : lakes.choices().size())
				+ " fluids=" + (lakes == null ? List.of() : lakes.choices().stream().map(PortLakePlan.Choice::fluid).distinct().toList())
				+ " plan=" + (lakes == null ? 0 : lakes.choices().hashCode())
				+ " water=" + waterCount + " lava=" + lavaCount), false);
			// The command result is the total number of water and lava blocks, flowing or still,
			// in the 4x4 area.
			return waterCount + lavaCount;
	}
}
