package net.priredor.rivencraft.age;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortMaterialCompletion;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

public final class PortAgeCommands {
    private static void verifyMaterialCompletion() {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Identifier glowstone = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("glowstone"));
        Identifier water = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water"));
        HashSet<Identifier> drawn = new HashSet<>();
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) {
            // Seeds 0 to 63 per terrain. The check runs over this whole range instead of trusting
            // a single seed.
            for (long seed = 0; seed < 64; seed++) {
                Identifier page = symbol.apply("terrain/" + terrain.name().toLowerCase(Locale.ROOT));
                List<Identifier> requested = List.of(page, glowstone, glowstone);
                List<Identifier> completed = PortMaterialCompletion.complete(requested, seed);
                // Completing two glowstone entries must give five entries, with the originals at
                // indices 1 and 3. It must also be repeatable for the same seed and idempotent:
                // completing an already completed list changes nothing.
                if (completed.size() != 5 || !completed.get(1).equals(glowstone) || !completed.get(3).equals(glowstone)
                    || !PortAuthoredWriting.supports(completed)
                    || !completed.equals(PortMaterialCompletion.complete(requested, seed))
                    || !completed.equals(PortMaterialCompletion.complete(completed, seed))) {
                    throw new IllegalStateException("Implied material completion lost order, compatibility or determinism");
                }
                // Index 2 holds the entry chosen for this terrain and seed. Only it is collected,
                // so the coverage check below counts distinct choices.
                drawn.add(completed.get(2));
                List<Identifier> explicit = List.of(page, glowstone, PortTerrainFeaturePlan.TENDRILS);
                // An entry the author supplied in the slot that would otherwise be filled must
                // come back unchanged.
                if (!explicit.equals(PortMaterialCompletion.complete(explicit, seed))) {
                    throw new IllegalStateException("Explicit material target was replaced");
                }
                // Only these three terrains may accept an authored water page. Every other terrain
                // must reject the same list.
                boolean fluidCapable = terrain == PortAgeTerrain.STANDARD || terrain == PortAgeTerrain.AMPLIFIED
                    || terrain == PortAgeTerrain.ISLAND;
                List<Identifier> fluid = List.of(page, water);
                if (PortAuthoredWriting.supports(fluid) != fluidCapable) {
                    throw new IllegalStateException("Implied fluid terrain validation failed");
                }
                if (fluidCapable) {
                    PortLakePlan lakes = PortAuthoredWriting.lakePlan(fluid, seed);
                    // The lake plan must keep the authored fluid as its only choice instead of
                    // drawing its own.
                    if (lakes == null || lakes.choices().size() != 1 || !lakes.choices().getFirst().fluid().equals(Identifier.withDefaultNamespace("water"))) {
                        throw new IllegalStateException("Implied lake discarded its authored fluid");
                    }
                }
            }
        }
        // Across every terrain and 64 seeds, at least six distinct implied entries must be drawn.
        // Water together with the explicit tendrils target must stay rejected.
        if (drawn.size() < 6 || PortAuthoredWriting.supports(List.of(water, PortTerrainFeaturePlan.TENDRILS))) {
            throw new IllegalStateException("Implied feature coverage/explicit incompatibility check failed");
        }
    }

    private static int probeFeaturePlan(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        if (level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator) {
            context.getSource().sendSuccess(() -> Component.literal("Feature plan " + ageId(context)
                + " rocks=" + generator.rocks() + " lakes=" + generator.lakes()
                + " dungeons=" + generator.dungeons() + " terrain=" + generator.terrainFeatures()), false);
            return 1;
        }
        // A generator without a feature plan still counts as success. Only an unloaded age returns
        // 0.
        context.getSource().sendSuccess(() -> Component.literal("Feature plan " + ageId(context) + ": none"), false);
        return 1;
    }

    private static int createCompletedBiomes(CommandContext<CommandSourceStack> context, Identifier structure) {
        try {
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            String modeText = StringArgumentType.getString(context, "distribution");
            // "auto" in any case leaves the distribution unset, so a seeded controller picks it.
            // Any other text must match an enum name, or valueOf throws IllegalArgumentException,
            // which the catch below reports.
            PortBiomePlan.Distribution explicit = modeText.equalsIgnoreCase("auto")
                ? null : PortBiomePlan.Distribution.valueOf(modeText.toUpperCase(Locale.ROOT));
            Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            ArrayList<Identifier> requested = new ArrayList<>();
            requested.add(symbol.apply("terrain/" + terrain.name().toLowerCase(Locale.ROOT)));
            if (explicit != null) {
                requested.add(symbol.apply("biome/" + explicit.name().toLowerCase(Locale.ROOT)));
            } else {
                // Only the automatic path runs the controller checks. An explicit distribution
                // page skips them.
                verifyAutomaticBiomes(server);
            }
            if (structure != null) {
                // The structure page is checked before it is added to the requested list. An
                // unsupported page stops the command before any age is created.
                if (!PortStructurePages.supports(structure)) {
                    throw new IllegalArgumentException("Unsupported structure page " + structure);
                }
                requested.add(structure);
                verifyStructureBiomes(server);
            }
            PortBiomePlan fixture = PortAuthoredWriting.biomePlan(requested, server, seed);
            Identifier plains = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("plains"));
            Identifier forest = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("forest"));
            for (PortBiomePlan.Distribution mode : PortBiomePlan.Distribution.values()) {
                Identifier requestedPage = symbol.apply("biome/" + mode.name().toLowerCase(Locale.ROOT));
                // Each distribution page is resolved for seeds 0 to 31. Each result is compared
                // with a second call and must keep the requested distribution.
                for (long testSeed = 0; testSeed < 32; testSeed++) {
                    PortBiomePlan repeated = PortAuthoredWriting.biomePlan(List.of(requestedPage), server, testSeed);
                    if (!repeated.equals(PortAuthoredWriting.biomePlan(List.of(requestedPage), server, testSeed))
                        || repeated.distribution() != mode) {
                        throw new IllegalStateException("Biome completion is not deterministic");
                    }
                }
                // Native and Single do not pool authored biomes, so the pool checks apply only to
                // the other distributions.
                if (mode != PortBiomePlan.Distribution.NATIVE && mode != PortBiomePlan.Distribution.SINGLE) {
                    PortBiomePlan partial = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains), server, seed);
                    PortBiomePlan missing = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains, forest), server, seed);
                    PortBiomePlan duplicate = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains, plains), server, seed);
                    // Duplicated authored biomes act as weights, so plains twice must stay as
                    // three entries with two distinct ids. A full authored pair must come back
                    // exactly. A single authored biome gets one companion appended after it.
                    if (partial.biomes().size() != 2 || !partial.biomes().getFirst().equals(Identifier.withDefaultNamespace("plains"))
                        || !missing.biomes().equals(List.of(Identifier.withDefaultNamespace("plains"), Identifier.withDefaultNamespace("forest")))
                        || duplicate.biomes().size() != 3 || new HashSet<>(duplicate.biomes()).size() != 2) {
                        throw new IllegalStateException("Authored pool completion changed weights or added unnecessary biomes");
                    }
                }
            }
            // The plan is encoded to JSON and parsed back, and the result must equal the plan used
            // to create the age.
            JsonElement encoded = PortBiomePlan.CODEC.encodeStart(JsonOps.INSTANCE, fixture).getOrThrow();
            if (!fixture.equals(PortBiomePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow())) {
                throw new IllegalStateException("Completed biome plan codec mismatch");
            }
            PortTerrainFeaturePlan features = PortAuthoredWriting.terrainFeaturePlan(requested, seed);
            int created = createAge(context, terrain, fixture, null, null, 0, null, features);
            // The frozen-pool check runs only after an age was created, and only for Cave terrain
            // with Native distribution.
            if (created != 0 && terrain == PortAgeTerrain.CAVE && fixture.distribution() == PortBiomePlan.Distribution.NATIVE) {
                verifyNativeCave(server, ageId(context), seed, fixture);
            }
            if (created != 0) {
                context.getSource().sendSuccess(() -> Component.literal("Completed biome plan: " + fixture), false);
            }
            // On success the command's result is whatever the biome pool probe returns for the new
            // age.
            return created == 0 ? 0 : probeBiomePool(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static void verifyAutomaticBiomes(MinecraftServer server) {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Identifier standard = symbol.apply("terrain/standard");
        Identifier theEnd = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("the_end"));
        Identifier forest = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("forest"));
        EnumSet<PortBiomePlan.Distribution> seen = EnumSet.noneOf(PortBiomePlan.Distribution.class);
        Set<Identifier> recognizedCave = Set.copyOf(PortRandomAgeSelection.eligibleBiomes(server, PortAgeTerrain.CAVE));
        for (long seed = 0; seed < 128; seed++) {
            // Across seeds 0 to 127 the chosen distribution must match
            // PortRandomAgeSelection.distribution(seed). It must not change when an unrelated
            // weather page is added.
            PortBiomePlan.Distribution expectedDistribution = PortRandomAgeSelection.distribution(seed);
            PortBiomePlan selected = PortAuthoredWriting.biomePlan(List.of(standard), server, seed);
            seen.add(selected.distribution());
            if (selected.distribution() != expectedDistribution
                || !selected.equals(PortAuthoredWriting.biomePlan(List.of(standard, symbol.apply("weather/off")), server, seed))) {
                throw new IllegalStateException("Missing biome controller is not seeded/independent");
            }
            PortBiomePlan fullAuthored = PortAuthoredWriting.biomePlan(List.of(standard, theEnd, forest), server, seed);
            // Two authored biomes are kept in order. Native and Single cannot hold a pool, so they
            // fall back to Tiled.
            if (fullAuthored.biomes().size() != 2
                || !fullAuthored.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end"), Identifier.withDefaultNamespace("forest")))
                || fullAuthored.distribution() != (expectedDistribution != PortBiomePlan.Distribution.NATIVE
                    && expectedDistribution != PortBiomePlan.Distribution.SINGLE ? expectedDistribution : PortBiomePlan.Distribution.TILED)) {
                throw new IllegalStateException("Automatic controller discarded or extended authored biomes");
            }
            PortBiomePlan partialAuthored = PortAuthoredWriting.biomePlan(List.of(standard, theEnd), server, seed);
            // With one authored biome, Native becomes Single. Single keeps just that biome, and
            // any other distribution adds exactly one.
            if (!partialAuthored.biomes().getFirst().equals(Identifier.withDefaultNamespace("the_end"))
                || partialAuthored.distribution() != (expectedDistribution == PortBiomePlan.Distribution.NATIVE
                    ? PortBiomePlan.Distribution.SINGLE : expectedDistribution)
                || partialAuthored.biomes().size() != (partialAuthored.distribution() == PortBiomePlan.Distribution.SINGLE ? 1 : 2)) {
                throw new IllegalStateException("Automatic controller lost a supplied biome");
            }
            PortBiomePlan nativeCave = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/cave")), server, seed);
            // Every automatic Cave biome must come from the eligible cave set. Native must use
            // that whole set.
            if (nativeCave.distribution() != expectedDistribution || !recognizedCave.containsAll(nativeCave.biomes())
                || (expectedDistribution == PortBiomePlan.Distribution.NATIVE && !Set.copyOf(nativeCave.biomes()).equals(recognizedCave))) {
                throw new IllegalStateException("Automatic Cave controller/biome pool is invalid");
            }
            PortBiomePlan emptyVoid = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/void")), server, seed);
            PortBiomePlan voidWithBiome = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/void"), theEnd), server, seed);
            // Void with nothing authored falls back to the single biome the_void. An authored
            // biome replaces that fallback rather than joining it.
            if (emptyVoid.distribution() != PortBiomePlan.Distribution.SINGLE
                || !emptyVoid.biomes().equals(List.of(Identifier.withDefaultNamespace("the_void")))
                || !voidWithBiome.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end")))) {
                throw new IllegalStateException("Automatic Void controller changed biome fallback");
            }
            Identifier villages = symbol.apply("feature/villages");
            PortBiomePlan withStructure = PortAuthoredWriting.biomePlan(List.of(standard, villages), server, seed);
            // Native is skipped here. Every other distribution must include at least one biome
            // where villages can generate.
            if (withStructure.distribution() != PortBiomePlan.Distribution.NATIVE) {
                var supported = PortStructurePages.compatibleBiomes(villages, server.registryAccess());
                if (withStructure.biomes().stream().noneMatch(supported::contains)) {
                    throw new IllegalStateException("Automatic controller skipped structure-aware completion");
                }
            }
        }
        // The 128 seeds must reach every distribution, or the checks above left some path
        // untested.
        if (seen.size() != PortBiomePlan.Distribution.values().length) {
            throw new IllegalStateException("Automatic biome controller fixture lacks distribution coverage");
        }
    }

    private static void verifyNativeCave(MinecraftServer server, Identifier age, long seed, PortBiomePlan fixture) {
        List<Identifier> pool = PortRandomAgeSelection.caveBiomes(server.registryAccess());
        // The plan must store the current cave pool in the same order, so the age does not follow
        // later registry changes.
        if (!fixture.biomes().equals(pool)) {
            throw new IllegalStateException("Native Cave did not freeze the recognized biome pool");
        }
        // An old plan with Native and an empty biome list must parse unchanged, staying empty,
        // rather than being filled with today's pool.
        PortBiomePlan old = PortBiomePlan.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"distribution\":\"NATIVE\",\"biomes\":[]}")).getOrThrow();
        if (!old.biomes().isEmpty() || old.distribution() != PortBiomePlan.Distribution.NATIVE) {
            throw new IllegalStateException("Old Native Cave plan was rewritten");
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, age));
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        // With fewer than two biomes the distribution cannot be observed, so the sampling check is
        // skipped.
        if (pool.size() < 2) {
            return;
        }
        if (source instanceof PortScaledBiomeSource sampler) {
            Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
            List<Holder<Biome>> biomes = fixture.biomes().stream()
                .map(id -> registry.getOrThrow(ResourceKey.create(Registries.BIOME, id))).toList();
            // This builds a fresh source from the same pool and seed. Every sample from the age
            // must match it.
            PortScaledBiomeSource root = new PortScaledBiomeSource(HolderSet.direct(biomes), seed, 0);
            HashSet<Identifier> observed = new HashSet<>();
            // getNoiseBiome takes quart coordinates, so this 33 by 33 grid covers -256 to 256
            // blocks in 16-block steps.
            for (int x = -64; x <= 64; x += 4) {
                for (int z = -64; z <= 64; z += 4) {
                    Holder<Biome> biome = sampler.getNoiseBiome(x, 0, z);
                    // The height 0 and 16 samples must agree, so the biome does not vary across
                    // that height.
                    if (!biome.equals(root.getNoiseBiome(x, 0, z)) || !biome.equals(sampler.getNoiseBiome(x, 16, z))) {
                        throw new IllegalStateException("Native Cave does not match root's Tiny-region sampler");
                    }
                    observed.add(biome.unwrapKey().orElseThrow().identifier());
                }
            }
            // The grid must show at least two biomes, all from the pool.
            if (!Set.copyOf(pool).containsAll(observed) || observed.size() < 2) {
                throw new IllegalStateException("Native Cave sampler did not distribute its recognized biome pool");
            }
            return;
        }
        throw new IllegalStateException("Native Cave is not using region distribution");
    }

    private static void verifyStructureBiomes(MinecraftServer server) {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Function<String, Identifier> biome = name -> PortRegistryPages.biomePageId(Identifier.withDefaultNamespace(name));
        Identifier villages = symbol.apply("feature/villages");
        Identifier fortresses = symbol.apply("feature/nether_fortresses");
        for (long seed = 0; seed < 32; seed++) {
            List<Identifier> singleStructure = List.of(symbol.apply("biome/single"), villages);
            PortBiomePlan midSelected = PortAuthoredWriting.biomePlan(singleStructure, server, seed);
            PortBiomePlan caveStructure = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("terrain/cave"), symbol.apply("biome/single"), fortresses), server, seed);
            // Single with a structure must pick a biome that structure supports. This holds for
            // villages on default terrain and fortresses on Cave, and repeated calls must agree.
            if (!PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(midSelected.biomes().getFirst())
                || !midSelected.equals(PortAuthoredWriting.biomePlan(singleStructure, server, seed))
                || !PortStructurePages.compatibleBiomes(fortresses, server.registryAccess()).contains(caveStructure.biomes().getFirst())) {
                throw new IllegalStateException("Structure-aware Single completion failed");
            }
            Identifier strongholds = symbol.apply("feature/strongholds");
            PortBiomePlan intersected = PortAuthoredWriting.biomePlan(List.of(symbol.apply("biome/single"), villages, strongholds), server, seed);
            // With two structures, the one Single biome must suit both.
            if (!PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(intersected.biomes().getFirst())
                || !PortStructurePages.compatibleBiomes(strongholds, server.registryAccess()).contains(intersected.biomes().getFirst())) {
                throw new IllegalStateException("Single completion did not satisfy common structure requirements");
            }
            PortBiomePlan explicitSingle = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("biome/single"), biome.apply("the_end"), villages), server, seed);
            PortBiomePlan explicitNative = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("biome/native"), villages), server, seed);
            // An authored Single biome wins even if villages cannot use it. Explicit Native stays
            // empty.
            if (!explicitSingle.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end")))
                || explicitNative.distribution() != PortBiomePlan.Distribution.NATIVE
                || !explicitNative.biomes().isEmpty()) {
                throw new IllegalStateException("Explicit Single/Native biome precedence changed");
            }
            List<Identifier> supported = List.of(symbol.apply("biome/tiny"), biome.apply("forest"), biome.apply("the_end"), villages);
            PortBiomePlan added = PortAuthoredWriting.biomePlan(supported, server, seed);
            // The authored forest and the_end stay first. Exactly one village-compatible biome is
            // appended at index 2.
            if (added.biomes().size() != 3
                || !added.biomes().subList(0, 2).equals(List.of(Identifier.withDefaultNamespace("forest"), Identifier.withDefaultNamespace("the_end")))
                || !PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(added.biomes().get(2))) {
                throw new IllegalStateException("Structure biome completion discarded authored choices");
            }
            PortBiomePlan repeated = PortAuthoredWriting.biomePlan(List.of(symbol.apply("biome/tiny"),
                biome.apply("plains"), biome.apply("forest"), villages, villages), server, seed);
            // The authored pair must come back with no biome added, even with villages named
            // twice.
            if (repeated.biomes().size() != 2) {
                throw new IllegalStateException("Compatible/repeated structures added unnecessary biomes");
            }
        }
    }

    private static int probeBiomePool(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        // Holders without a key are dropped. Sorting keeps the reported pool in a stable order.
        List<Identifier> biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
            .flatMap(holder -> holder.unwrapKey().stream())
            .map(ResourceKey::identifier)
            .sorted()
            .toList();
        context.getSource().sendSuccess(() -> Component.literal("Biome pool " + ageId(context) + ": " + biomes), false);
        return 1;
    }

}
