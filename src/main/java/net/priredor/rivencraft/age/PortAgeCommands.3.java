package net.priredor.rivencraft.age;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import net.priredor.rivencraft.writing.PortAuthoredTerrainSelection;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Command handlers that create Ages. Most run a self-check first, and a failed check or a bad
 * argument becomes a chat failure with result 0 instead of a thrown exception.
 */
public final class PortAgeCommands {
    /**
     * Over seeds 0 to 63 this checks that automatic terrain picking is deterministic, keeps the
     * supplied pages as a prefix, bends to what the pages imply, and yields to explicit terrain.
     * Any mismatch throws IllegalStateException.
     */
    private static void verifyAutomaticTerrain(MinecraftServer server) {
        Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        List<Identifier> sky = List.of(id.apply("sky/overworld"));
        Identifier water = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water"));
        EnumSet<PortAgeTerrain> seen = EnumSet.noneOf(PortAgeTerrain.class);
        // 64 seeds must be enough to reach every PortAgeTerrain value, which is checked after the
        // loop.
        for (long seed = 0; seed < 64; seed++) {
            PortAuthoredTerrainSelection.Selection selected = PortAuthoredTerrainSelection.select(server, sky, seed);
            seen.add(selected.terrain());
            // With only a sky page, the pick must match PortRandomAgeSelection for the same seed,
            // and a second call must give an equal Selection.
            if (selected.terrain() != PortRandomAgeSelection.terrain(seed)
                    || !selected.generationPages().subList(0, sky.size()).equals(sky)
                    || !selected.equals(PortAuthoredTerrainSelection.select(server, sky, seed)))
                throw new IllegalStateException("Automatic terrain seed/determinism/page-prefix check failed");
            // A fortress page on its own must force CAVE on every seed.
            PortAuthoredTerrainSelection.Selection fortress = PortAuthoredTerrainSelection.select(server, List.of(id.apply("feature/nether_fortresses")), seed);
            if (fortress.terrain() != PortAgeTerrain.CAVE)
                throw new IllegalStateException("Omitted terrain cannot host a Cave-only structure");
            PortAuthoredTerrainSelection.Selection wet = PortAuthoredTerrainSelection.select(server, List.of(water), seed);
            // A water block page implies a lake, so FLAT, VOID and CAVE are ruled out.
            if (wet.terrain() == PortAgeTerrain.FLAT || wet.terrain() == PortAgeTerrain.VOID || wet.terrain() == PortAgeTerrain.CAVE)
                throw new IllegalStateException("Automatic terrain cannot host its implied lake");
            Identifier plains = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("plains"));
            PortAuthoredTerrainSelection.Selection biome = PortAuthoredTerrainSelection.select(server, List.of(plains), seed);
            // A surface biome page must keep that biome in the plan and rule out CAVE.
            if (biome.terrain() == PortAgeTerrain.CAVE || !biome.biomes().biomes().contains(Identifier.withDefaultNamespace("plains")))
                throw new IllegalStateException("Automatic terrain discarded a supplied surface biome");
            PortAuthoredTerrainSelection.Selection explicit = PortAuthoredTerrainSelection.select(server,
                    List.of(id.apply("terrain/flat"), sky.getFirst()), seed);
            // An explicit terrain page wins over automatic choice, and exactly the two given pages
            // remain, so no terrain page is appended.
            if (explicit.terrain() != PortAgeTerrain.FLAT || explicit.generationPages().size() != 2)
                throw new IllegalStateException("Explicit terrain lost precedence");
        }
        // The fortress page alone must be writable, while flat terrain together with dungeons must
        // be rejected.
        if (seen.size() != PortAgeTerrain.values().length
                || !PortAuthoredWriting.supports(List.of(id.apply("feature/nether_fortresses")))
                || PortAuthoredWriting.supports(List.of(id.apply("terrain/flat"), id.apply("feature/dungeons"))))
            throw new IllegalStateException("Automatic terrain availability/coverage failed");
    }

    /**
     * The terrain argument is matched to the enum in upper case, so an unknown name throws
     * IllegalArgumentException and is reported as a failure. The Age is created only after all
     * four noise settings pass the checks.
     */
    private static int createBiomeSurface(CommandContext<CommandSourceStack> context) {
        try {
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            Identifier biome = IdentifierArgument.getId(context, "biome");
            PortBiomePlan plan = new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
            MinecraftServer server = context.getSource().getServer();
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
            for (ResourceKey<NoiseGeneratorSettings> key : List.of(NoiseGeneratorSettings.OVERWORLD,
                    NoiseGeneratorSettings.AMPLIFIED, NoiseGeneratorSettings.CAVES, NoiseGeneratorSettings.FLOATING_ISLANDS)) {
                NoiseGeneratorSettings base = server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key).value();
                NoiseGeneratorSettings wrapped = PortBiomeMaterialRules.apply(server.registryAccess(), base).value();
                // Wrapping may replace only the material rule. The router, default block and
                // default fluid are compared by reference, so the wrapped settings must reuse the
                // very same instances.
                if (!wrapped.noiseSettings().equals(base.noiseSettings()) || wrapped.noiseRouter() != base.noiseRouter()
                        || wrapped.defaultBlock() != base.defaultBlock() || wrapped.defaultFluid() != base.defaultFluid()
                        || wrapped.seaLevel() != base.seaLevel() || !wrapped.aquifers().equals(base.aquifers()))
                    throw new IllegalStateException("Biome material rules changed terrain/aquifer settings");
                Codec<Holder<MaterialRule>> codec = MaterialRule.HOLDER_CODEC;
                // Round trip: encode, decode, encode again, then compare the two JSON trees rather
                // than the holders.
                JsonElement encoded = codec.encodeStart(ops, wrapped.materialRule()).getOrThrow();
                Holder<MaterialRule> decoded = codec.parse(ops, encoded).getOrThrow();
                if (!encoded.equals(codec.encodeStart(ops, decoded).getOrThrow()))
                    throw new IllegalStateException("Biome material rule codec round trip failed");
            }
            return createAge(context, terrain, plan);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * x and z are chunk coordinates. The chunk is generated up to TERRAIN status, and non-air
     * blocks are counted by registry id. The TreeMap keeps the output sorted by id. If the Age is
     * not loaded, the result is 0.
     */
    private static int probeBiomeMaterials(CommandContext<CommandSourceStack> context, int x, int z) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        ChunkAccess chunk = level.getChunk(x, z, ChunkStatus.TERRAIN);
        TreeMap<String, Integer> counts = new TreeMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This reads 16×16 columns from getMinY up to, but not including, getMaxY. A span of 384
        // gives 98,304 reads.
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = chunk.getMinY(); y < chunk.getMaxY(); y++) {
            BlockState state = chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + dx, y, chunk.getPos().getMinBlockZ() + dz));
            if (!state.isAir()) counts.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1, Integer::sum);
        }
        context.getSource().sendSuccess(() -> Component.literal("Terrain materials " + ageId(context) + " chunk=" + x + "," + z + " " + counts), false);
        return 1;
    }

    /**
     * The structure self-check runs on every call, before any argument is used.
     */
    private static int createRandomStructures(CommandContext<CommandSourceStack> context) {
        try {
            MinecraftServer server = context.getSource().getServer();
            verifyRandomStructures(server);
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            Identifier biome = IdentifierArgument.getId(context, "biome");
            // The id minecraft:native means no biome plan, so null is passed on.
            PortBiomePlan plan = biome.equals(Identifier.withDefaultNamespace("native")) ? null
                    : new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
            PortRandomFeatureSelection.Selection random = PortRandomFeatureSelection.select(server, seed, terrain, plan);
            int result = createAge(context, terrain, plan, random.rocks(), null, random.dungeons(), random.lakes(), random.terrain());
            // A result of 0 from createAge means no Age was made, so the probe is skipped.
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Every terrain is tried with seeds 0 to 63. Each run may have at most two picks counting
     * dungeons, at most one dungeon, no repeated structure, and none at all on VOID. Across all
     * runs the flags must see totals of 0, 1 and 2, a dungeon, a dungeon on CAVE, and trial
     * chambers.
     */
    private static void verifyRandomStructures(MinecraftServer server) {
        boolean zero = false, one = false, two = false, dungeon = false, dungeonCave = false, trial = false;
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) for (long seed = 0; seed < 64; seed++) {
            PortRandomStructureSelection.Selection selected = PortRandomStructureSelection.select(server, seed, terrain, null);
            int total = selected.structures().size() + selected.dungeons();
            // && binds tighter than ||, so the last clause fails only for VOID with a nonzero
            // total.
            if (total > 2 || selected.dungeons() > 1 || new HashSet<>(selected.structures()).size() != selected.structures().size()
                    || !selected.equals(PortRandomStructureSelection.select(server, seed, terrain, null))
                    || terrain == PortAgeTerrain.VOID && total != 0)
                throw new IllegalStateException("Random structure count/terrain/determinism failed");
            zero |= total == 0;
            one |= total == 1;
            two |= total == 2;
            dungeon |= selected.dungeons() != 0;
            dungeonCave |= terrain == PortAgeTerrain.CAVE && selected.dungeons() != 0;
            trial |= selected.structures().stream().anyMatch(feature -> feature.getPath().equals("feature/trial_chambers"));
            if (selected.structures().stream().anyMatch(feature -> !PortStructurePages.supportsTerrain(feature, terrain)))
                throw new IllegalStateException("Random structure violated terrain eligibility");
            // Under a single-biome plan, every chosen structure must still be eligible for that
            // biome on this terrain.
            for (String path : List.of("plains", "the_end", "basalt_deltas")) {
                Identifier biome = Identifier.withDefaultNamespace(path);
                PortBiomePlan plan = new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
                PortRandomStructureSelection.Selection constrained = PortRandomStructureSelection.select(server, seed, terrain, plan);
                if (constrained.structures().stream().anyMatch(feature -> !PortStructurePages.randomEligible(
                        feature, terrain, Set.of(biome), server.registryAccess())))
                    throw new IllegalStateException("Random structure violated biome eligibility");
            }
        }
        if (!zero || !one || !two || !dungeon || !dungeonCave || !trial) throw new IllegalStateException("Random structure fixture coverage failed");
        Registry<StructureSet> sets = server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        BiomeSource generator = server.overworld().getChunkSource().getGenerator().getBiomeSource();
        ResourceKey<StructureSet> villages = ResourceKey.create(
                Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("villages"));
        Identifier villageFeature = Identifier.fromNamespaceAndPath("rivencraft", "feature/villages");
        // An empty page list must drop the villages set, and the villages page must keep it.
        // Villages must not be eligible on STANDARD when the only biome is the_end.
        if (PortStructurePages.filtered(sets, List.of(), generator).get(villages).isPresent()
                || PortStructurePages.filtered(sets, List.of(villageFeature), generator).get(villages).isEmpty()
                || PortStructurePages.randomEligible(villageFeature, PortAgeTerrain.STANDARD,
                Set.of(Identifier.withDefaultNamespace("the_end")), server.registryAccess()))
            throw new IllegalStateException("Random empty-selection/biome gate failed");
        // For seed 91, selection with and without the server must agree on rocks and lakes. The
        // server version must turn on structure control and survive a codec round trip.
        PortRandomFeatureSelection.Selection standard = PortRandomFeatureSelection.select(server, 91L,
                PortAgeTerrain.STANDARD, null);
        PortRandomFeatureSelection.Selection economic = PortRandomFeatureSelection.select(91L, PortAgeTerrain.STANDARD);
        JsonElement encoded = PortTerrainFeaturePlan.CODEC.encodeStart(JsonOps.INSTANCE, standard.terrain()).getOrThrow();
        if (!standard.terrain().structureControl() || !Objects.equals(standard.rocks(), economic.rocks())
                || !Objects.equals(standard.lakes(), economic.lakes())
                || !standard.terrain().equals(PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
            throw new IllegalStateException("Random structure merge/persistence failed");
        // JSON without a structure control field must decode with structureControl false.
        PortTerrainFeaturePlan legacy = PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"choices\":[],\"skylands\":true}")).getOrThrow();
        if (legacy.structureControl()) throw new IllegalStateException("Old Age acquired structure control");
    }

    /**
     * Features are chosen without the server. There is no biome plan and no dungeons.
     */
    private static int createRandomFeatures(CommandContext<CommandSourceStack> context) {
        try {
            verifyRandomFeatures();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(
                    StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            PortRandomFeatureSelection.Selection random = PortRandomFeatureSelection.select(seed, terrain);
            int result = createAge(context, terrain, null, random.rocks(), null, 0, random.lakes(), random.terrain());
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * For each terrain and seeds 0 to 63, the number of material pages must equal the salted draw
     * and hold no duplicates, and each page must be writable with its terrain. Across all runs,
     * exactly 9 distinct pages must appear, along with counts 0, 1 and 2, skylands, crystals and
     * fissures.
     */
    private static void verifyRandomFeatures() {
        HashSet<Identifier> pages = new HashSet<>();
        boolean zero = false, one = false, two = false, skylands = false, crystals = false, fissures = false;
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) for (long seed = 0; seed < 64; seed++) {
            PortRandomFeatureSelection.Selection selected = PortRandomFeatureSelection.select(seed, terrain);
            if (!selected.equals(PortRandomFeatureSelection.select(seed, terrain)))
                throw new IllegalStateException("Random feature completion is not deterministic");
            ArrayList<Identifier> selectedPages = new ArrayList<>();
            if (selected.rocks() != null) {
                selectedPages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/rocks"));
                JsonElement encoded = PortRockPlan.CODEC.encodeStart(JsonOps.INSTANCE, selected.rocks()).getOrThrow();
                if (!selected.rocks().equals(PortRockPlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random Rocks codec mismatch");
            }
            if (selected.lakes() != null) {
                selectedPages.addAll(selected.lakes().choices().stream().map(PortLakePlan.Choice::page).toList());
                JsonElement encoded = PortLakePlan.CODEC.encodeStart(JsonOps.INSTANCE, selected.lakes()).getOrThrow();
                if (!selected.lakes().equals(PortLakePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random lake codec mismatch");
            }
            if (selected.terrain() != null) {
                PortTerrainFeaturePlan plan = selected.terrain();
                // Crystal formations are left out of the material count and are tracked only by
                // the crystals flag.
                selectedPages.addAll(plan.choices().stream().map(PortTerrainFeaturePlan.Choice::page)
                        .filter(page -> !page.equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS)).toList());
                skylands |= plan.skylands();
                crystals |= plan.choices().stream().anyMatch(choice -> choice.page()
                        .equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS));
                fissures |= plan.starFissures();
                JsonElement encoded = PortTerrainFeaturePlan.CODEC.encodeStart(JsonOps.INSTANCE, plan).getOrThrow();
                if (!plan.equals(PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random terrain feature codec mismatch");
            }
            int materials = selectedPages.size();
            // Expected number of material pages for this seed, drawn from a fixed salted generator
            int chance = new Random(seed ^ 0x4d4154455249414cL).nextInt(3);
            // nextInt(3) gives 0, 1 or 2, so a selection holds at most two counted pages.
            if (materials != chance || new HashSet<>(selectedPages).size() != materials)
                throw new IllegalStateException("Random material feature count/uniqueness failed");
            // The terrain page comes from the lower-cased enum name, so STANDARD gives
            // rivencraft:terrain/standard.
            Identifier terrainPage = Identifier.fromNamespaceAndPath("rivencraft",
                    "terrain/" + terrain.name().toLowerCase(Locale.ROOT));
            if (selectedPages.stream().anyMatch(page -> !PortAuthoredWriting.supports(List.of(terrainPage, page))))
                throw new IllegalStateException("Random feature is incompatible with its terrain");
            pages.addAll(selectedPages);
            zero |= materials == 0;
            one |= materials == 1;
            two |= materials == 2;
        }
        if (pages.size() != 9 || !zero || !one || !two || !skylands || !crystals || !fissures)
            throw new IllegalStateException("Random feature seed coverage failed");
    }

    /**
     * The material argument becomes a block page, placed after the terrain page. The biome, rock,
     * lake and terrain feature plans are all derived from those two pages and the same seed, with
     * no dungeons.
     */
    private static int createImpliedMaterial(CommandContext<CommandSourceStack> context) {
        try {
            verifyMaterialCompletion();
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            Identifier material = PortRegistryPages.blockPageId(IdentifierArgument.getId(context, "material"));
            List<Identifier> pages = List.of(Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT)), material);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server, seed);
            int result = createAge(context, terrain, biomes, PortAuthoredWriting.rockPlan(pages, seed), null, 0,
                    PortAuthoredWriting.lakePlan(pages, seed), PortAuthoredWriting.terrainFeaturePlan(pages, seed));
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

}
