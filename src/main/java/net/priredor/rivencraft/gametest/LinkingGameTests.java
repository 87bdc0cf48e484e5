/*
 * Game tests that exercise the linking system against a live server level. They cover preview
 * backend choice, data-pack runtime profiles, link target persistence on items, return links, Age
 * registry and visit records, runtime Age dimensions, and how travel picks, shifts or refuses an
 * arrival spot. Most tests build their fixtures directly: blocks placed in the test area, a mock
 * server player, or hand-built Age definitions. Tests that spawn dimensions defer their checks
 * with runAfterDelay. The profile-travel test chains itself one profile at a time, so each
 * profile's travel finishes before the next Age is created.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.AgeRuntimeProfile;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.book.AgeVisitSavedData;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.book.LinkingService;
import net.priredor.rivencraft.compat.PreviewBackendSelector;
import net.priredor.rivencraft.config.RivencraftClientConfig;
import net.priredor.rivencraft.item.DescriptiveBookItem;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.world.ScaledBiomeSource;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Server coverage for the core Linking Book invariants.
 */
@GameTestHolder("rivencraft_archive_linking")
@PrefixGameTestTemplate(false)
public final class LinkingGameTests {
    /**
     * Relative position inside the empty test structure. Tests pass it through helper.absolutePos
     * before building world positions, and use it relative with helper.setBlock.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 1, 0);

    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private LinkingGameTests() {
    }

    /**
     * Exhaustively checks all 16 combinations of four preview modes and two availability flags
     * against PreviewBackendSelector.select. In AUTO the portal backend wins whenever it is
     * available, then PONDER, then LEGACY. A forced mode falls back to LEGACY when its own backend
     * is missing, whatever the other flag is.
     */
    @GameTest(template = "empty")
    public static void previewBackendSelectionCoversOptionalDependencyMatrix(GameTestHelper helper) {
        // AUTO rows: with both backends available the portal backend is preferred over PONDER.
        // With only Ponder available (false, true) it selects PONDER.
        assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.AUTO, true, true,
                PreviewBackendSelector.Backend.IMMERSIVE_PORTALS);
        assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.AUTO, true, false,
                PreviewBackendSelector.Backend.IMMERSIVE_PORTALS);
        assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.AUTO, false, true,
                PreviewBackendSelector.Backend.PONDER);
        assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.AUTO, false, false,
                PreviewBackendSelector.Backend.LEGACY);

        // A forced IMMERSIVE_PORTALS mode ignores Ponder availability: both ponderAvailable values
        // must give the same result.
        for (boolean ponderAvailable : new boolean[]{false, true}) {
            assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.IMMERSIVE_PORTALS, true, ponderAvailable,
                    PreviewBackendSelector.Backend.IMMERSIVE_PORTALS);
            assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.IMMERSIVE_PORTALS, false, ponderAvailable,
                    PreviewBackendSelector.Backend.LEGACY);
        }
        // A forced PONDER mode likewise ignores the other backend's flag.
        for (boolean immersivePortalsAvailable : new boolean[]{false, true}) {
            assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.PONDER, immersivePortalsAvailable, true,
                    PreviewBackendSelector.Backend.PONDER);
            assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.PONDER, immersivePortalsAvailable, false,
                    PreviewBackendSelector.Backend.LEGACY);
        }
        // LEGACY never switches to another backend, even when both are available.
        for (boolean immersivePortalsAvailable : new boolean[]{false, true}) {
            for (boolean ponderAvailable : new boolean[]{false, true}) {
                assertPreviewBackend(helper, RivencraftClientConfig.PreviewMode.LEGACY, immersivePortalsAvailable,
                        ponderAvailable, PreviewBackendSelector.Backend.LEGACY);
            }
        }

        // succeed is reached only if no assertion above threw, because each assertValueEqual
        // throws on mismatch.
        helper.succeed();
    }

    /**
     * Compares the selector result with the expected backend. The message embeds mode and both
     * flags, so a failing row of the matrix can be identified from the log.
     */
    private static void assertPreviewBackend(GameTestHelper helper, RivencraftClientConfig.PreviewMode mode,
                                             boolean immersivePortalsAvailable, boolean ponderAvailable,
                                             PreviewBackendSelector.Backend expected) {
        helper.assertValueEqual(PreviewBackendSelector.select(mode, immersivePortalsAvailable, ponderAvailable),
                expected, mode + " selection with Immersive Portals=" + immersivePortalsAvailable
                        + " and Ponder=" + ponderAvailable);
    }

    /**
     * Validates every loaded runtime profile against the level's registries. It also checks that
     * an unknown profile id resolves to the same profile as STANDARD.
     */
    @GameTest(template = "empty")
    public static void dataPackAgeProfilesResolveRegisteredResources(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        // profiles() is keyed by profile id. Built-in ids missing from the key set would mean
        // validation dropped them.
        var profiles = AgeRuntimeProfiles.profiles();
        helper.assertTrue(profiles.keySet().containsAll(AgeGenerationProfiles.all()),
                "Every built-in Age runtime profile must survive data-pack validation");

        for (var entry : profiles.entrySet()) {
            AgeRuntimeProfile profile = entry.getValue();
            // Schema version 1 is the only version this test accepts. Raising the profile schema
            // requires updating this expectation.
            helper.assertValueEqual(profile.schemaVersion(), 1,
                    entry.getKey() + " must use the current runtime-profile schema");
            helper.assertTrue(registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                            .get(ResourceKey.create(Registries.DIMENSION_TYPE, profile.dimensionType())).isPresent(),
                    entry.getKey() + " must reference a registered dimension type");
            // Noise settings and biome preset are only checked for NOISE terrain. Other terrain
            // kinds may leave those fields unused.
            if (profile.terrain() == AgeRuntimeProfile.Terrain.NOISE) {
                helper.assertTrue(registries.lookupOrThrow(Registries.NOISE_SETTINGS)
                                .get(ResourceKey.create(Registries.NOISE_SETTINGS, profile.noiseSettings())).isPresent(),
                        entry.getKey() + " must reference registered noise settings");
                helper.assertTrue(registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                                .get(ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, profile.biomePreset())).isPresent(),
                        entry.getKey() + " must reference a registered biome preset");
            }
        }
        // An id in a namespace no profile uses, standing in for a profile removed from the data
        // pack.
        ResourceLocation missing = ResourceLocation.fromNamespaceAndPath("example", "removed_profile");
        helper.assertValueEqual(AgeRuntimeProfiles.resolve(missing), AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
                "A removed custom profile must use the documented deterministic fallback");
        helper.succeed();
    }

    /**
     * Round-trips a Linking Book through item NBT using the level's registry access. A fractional
     * yaw of 127.5 and a negative pitch of -31.25 ensure orientation isn't truncated or sign-lost.
     */
    @GameTest(template = "empty")
    public static void linkTargetSurvivesItemSerialization(GameTestHelper helper) {
        LinkTarget expected = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(ORIGIN)), 127.5F, -31.25F);
        ItemStack book = new ItemStack(ModItems.LINKING_BOOK.get());
        // Sets the link target as a data component, so it is written by saveOptional and read back
        // by parseOptional.
        book.set(ModDataComponents.LINK_TARGET.get(), expected);

        // saveOptional on a non-empty stack yields a CompoundTag, so the cast holds here.
        CompoundTag serialized = (CompoundTag) book.saveOptional(helper.getLevel().registryAccess());
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(), serialized);

        helper.assertValueEqual(restored.get(ModDataComponents.LINK_TARGET.get()), expected,
                "A Linking Book must retain its dimension, position, and orientation after serialization");
        helper.succeed();
    }

    /**
     * Checks that createReturnBook produces a Linking Book rather than another item. The result
     * must carry both the source target, with orientation, and the given display name.
     */
    @GameTest(template = "empty")
    public static void returnBookRetainsSourceLocation(GameTestHelper helper) {
        LinkTarget source = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(ORIGIN)), 45.0F, -12.0F);

        ItemStack returnBook = DescriptiveBookItem.createReturnBook(source, "Atrus's Study");

        helper.assertTrue(returnBook.is(ModItems.LINKING_BOOK.get()), "Descriptive Book travel must create a Linking Book");
        helper.assertValueEqual(returnBook.get(ModDataComponents.LINK_TARGET.get()), source,
                "The Return Link must retain the source dimension, location, and orientation");
        helper.assertValueEqual(returnBook.get(ModDataComponents.LINK_DESTINATION_NAME.get()), "Atrus's Study",
                "The Return Link must retain the source Age's display name");
        helper.succeed();
    }

    /**
     * The game test level is the overworld, so the friendly name expected here is "Overworld"
     * rather than a raw dimension id.
     */
    @GameTest(template = "empty")
    public static void vanillaDimensionUsesFriendlyLinkName(GameTestHelper helper) {
        helper.assertValueEqual(LinkingBookItem.destinationName(helper.getLevel()), "Overworld",
                "Standard Linking Books must use the friendly vanilla dimension name");
        helper.succeed();
    }

    /**
     * markFirstVisit returns true only the first time an Age id is recorded. A fresh random UUID
     * keeps state persisted by earlier tests from affecting the result.
     */
    @GameTest(template = "empty")
    public static void ageVisitCreatesOnlyOneReturnLink(GameTestHelper helper) {
        AgeVisitSavedData visits = AgeVisitSavedData.get(helper.getLevel());
        java.util.UUID ageId = java.util.UUID.randomUUID();

        helper.assertTrue(visits.markFirstVisit(ageId), "The first Age visit must create a Return Link");
        helper.assertFalse(visits.markFirstVisit(ageId),
                "Later visits to the same Age must not create another Return Link");
        helper.succeed();
    }

    /**
     * Resolves the same UUID twice with different names, plus two other UUIDs. This checks that
     * the definition is created once and later names are ignored. It also checks that a second Age
     * asking for an already used name gets a suffixed dimension folder.
     */
    @GameTest(template = "empty")
    public static void ageDefinitionIsCreatedOnceWithDeterministicData(GameTestHelper helper) {
        java.util.UUID ageId = java.util.UUID.randomUUID();
        String requestedName = "Test Age " + ageId;
        AgeReference reference = new AgeReference(ageId, requestedName);

        // The first call creates and persists the definition. The second, with a different book
        // name, must return an equal definition, not a renamed one.
        AgeDefinition first = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(), reference);
        AgeDefinition second = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                new AgeReference(ageId, "A later book name"));
        AgeDefinition another = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                new AgeReference(java.util.UUID.randomUUID(), "Another Age"));
        // Different UUID but the same requested name as first. Its dimension path must be first's
        // path plus "_2", e.g. base path p becomes p_2.
        AgeDefinition conflicting = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                new AgeReference(java.util.UUID.randomUUID(), requestedName));

        helper.assertValueEqual(second, first, "An existing Age UUID must retain its original immutable generation definition");
        helper.assertValueEqual(first.name(), requestedName, "The first book name must become the canonical Age name");
        helper.assertValueEqual(first.dimensionId(), AgeDefinition.namedDimensionId(requestedName),
                "A new Age dimension folder must derive from the player-assigned name");
        // Compares only paths, so the assertion is about folder naming, not the namespace.
        helper.assertValueEqual(conflicting.dimensionId().getPath(), first.dimensionId().getPath() + "_2",
                "A conflicting Age dimension folder must receive an incrementing suffix");
        helper.assertTrue(AgeGenerationProfiles.isSupported(first.generationProfile()),
                "A page-free book must select a supported legacy-inspired terrain profile");
        // 17 is the generation version asserted for new Ages. The same value is hard-coded in the
        // hand-built definitions further down.
        helper.assertValueEqual(first.generationVersion(), 17,
                "New Ages must record the current generation algorithm version");
        helper.assertValueEqual(first.traits(), AgeTraits.select(first.seed()),
                "A page-free book must persist the deterministic traits selected from its seed");
        // Traits either report a stopped cycle or have a period in the closed range 0.2 to 2.0. &&
        // binds tighter than ||, so the range is one alternative.
        helper.assertTrue(first.traits().hasStoppedCelestialCycle()
                        || first.traits().celestialPeriod() >= 0.2
                        && first.traits().celestialPeriod() <= 2.0,
                "The celestial period must remain inside Mystcraft Legacy's random range");
        // Two random UUIDs give seeds that must differ.
        helper.assertTrue(first.seed() != another.seed(), "Distinct Age UUIDs must receive distinct random seeds");
        helper.succeed();
    }

    /**
     * Creates an Age through AgeDimensionService.resolve for a mock player. After a tick it checks
     * the server holds the dimension and that its seed matches the persisted definition. It also
     * checks that the spawn has a platform block below and two air blocks for the player's body.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void descriptiveBookAgeCreatesRuntimeDimensionAndSafeSpawn(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AgeReference reference = new AgeReference(java.util.UUID.randomUUID(), "Generated Test Age");

        // resolve returns an Optional. null signals failure to the assertion below.
        LinkTarget target = AgeDimensionService.resolve(player, reference)
                .orElse(null);

        helper.assertTrue(target != null, "A page-free Descriptive Book must create a runtime Age destination");
        // The dimension and block checks wait one tick after resolve returns before looking the
        // level up on the server.
        helper.runAfterDelay(1, () -> {
            ServerLevel ageLevel = player.getServer().getLevel(target.location().dimension());
            helper.assertTrue(ageLevel != null, "The generated Age must be registered with the server");
            // Reads the definition back from saved data by UUID. orElseThrow fails the test if
            // resolve did not persist it.
            AgeDefinition definition = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
            helper.assertValueEqual(ageLevel.getSeed(), definition.seed(),
                    "The runtime dimension seed must match the persisted Age definition");
            // The link target position is the player's feet. The block below must be the platform,
            // and it and the block above must be air.
            BlockPos spawn = target.location().pos();
            helper.assertTrue(ageLevel.getBlockState(spawn.below()).is(ModBlocks.CLOUD_PLATFORM.get()),
                    "The generated Age must have a cobblestone arrival platform");
            helper.assertTrue(ageLevel.getBlockState(spawn).isAir()
                    && ageLevel.getBlockState(spawn.above()).isAir(),
                    "The generated Age arrival must have clear headroom");
            helper.succeed();
        });
    }

    /**
     * Prepares a return point with stone below and two air blocks at the player's position. It
     * then visits every generation profile in turn, checking arrival safety and travel in and back
     * for each.
     */
    @GameTest(template = "empty")
    public static void everyTerrainProfileProvidesSafeArrivalAndReturnTravel(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos returnPosition = player.blockPosition();
        // Flag 2 sends the change to clients without neighbour updates, so the surrounding test
        // area is left undisturbed.
        helper.getLevel().setBlock(returnPosition.below(), Blocks.STONE.defaultBlockState(), 2);
        helper.getLevel().setBlock(returnPosition, Blocks.AIR.defaultBlockState(), 2);
        helper.getLevel().setBlock(returnPosition.above(), Blocks.AIR.defaultBlockState(), 2);
        LinkTarget returnTarget = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), returnPosition), player.getYRot(), player.getXRot());
        // The overworld seed is passed along because referenceSelectingProfile combines it with a
        // dimension id hash when searching for names.
        long worldSeed = helper.getLevel().getServer().overworld().getSeed();
        List<ResourceLocation> profiles = AgeGenerationProfiles.all();

        // Starts the chain at index 0. Each later profile is scheduled from the previous one's
        // callback.
        runTerrainProfileTravel(helper, player, returnTarget, profiles, 0, worldSeed);
    }

    /**
     * Recursive step over the profile list. It creates an Age for profiles[index], then checks it
     * one tick later and travels in and back out. It schedules the next index a further tick
     * later. The test succeeds only once index passes the end of the list. An empty list succeeds
     * immediately.
     */
    private static void runTerrainProfileTravel(
            GameTestHelper helper, ServerPlayer player, LinkTarget returnTarget, List<ResourceLocation> profiles,
            int index, long worldSeed
    ) {
        // Terminal case: every profile has been visited and all assertions passed.
        if (index >= profiles.size()) {
            helper.succeed();
            return;
        }

        ResourceLocation profile = profiles.get(index);
        // Picks a name whose derived seed selects this profile, so the created Age is expected to
        // use it.
        AgeReference reference = referenceSelectingProfile(profile, worldSeed);
        LinkTarget destination = AgeDimensionService.resolve(player, reference).orElse(null);
        helper.assertTrue(destination != null, profile + " must create a destination");
        // assertTrue already threw if destination was null. This return also keeps the
        // compiler-visible flow from dereferencing null.
        if (destination == null) {
            return;
        }
        // All checks for this profile run a tick after creation, inside the callback.
        helper.runAfterDelay(1, () -> {
            AgeDefinition definition = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
            helper.assertValueEqual(definition.generationProfile(), profile,
                    "The acceptance fixture must select " + profile);
            ServerLevel ageLevel = player.getServer().getLevel(destination.location().dimension());
            helper.assertTrue(ageLevel != null, profile + " must create a loaded runtime dimension");
            BlockPos spawn = destination.location().pos();
            helper.assertTrue(ageLevel != null && ageLevel.getBlockState(spawn.below()).is(ModBlocks.CLOUD_PLATFORM.get()),
                    profile + " must create a solid arrival platform");
            helper.assertTrue(ageLevel != null && ageLevel.getBlockState(spawn).isAir()
                            && ageLevel.getBlockState(spawn.above()).isAir(),
                    profile + " must create clear arrival headroom");
            // Travels in with the footing-seeking variant, then returns with plain travel to the
            // prepared return target. Both must report SUCCESS. The player ends back at the return
            // point before the next profile starts.
            helper.assertValueEqual(LinkingService.travelWithFooting(player, destination), LinkingService.LinkResult.SUCCESS,
                    profile + " must accept safe inbound travel");
            helper.assertValueEqual(LinkingService.travel(player, returnTarget), LinkingService.LinkResult.SUCCESS,
                    profile + " must permit return travel");
            // Another tick passes before the next profile, so the return trip completes first.
            helper.runAfterDelay(1, () -> runTerrainProfileTravel(
                    helper, player, returnTarget, profiles, index + 1, worldSeed));
        });
    }

    /**
     * Searches up to 100,000 candidate names, all sharing one random UUID. For each it derives the
     * dimension id and computes worldSeed plus the id's hashCode. It stops at the first name for
     * which AgeRuntimeProfiles.select on that sum returns the wanted profile. Example: if
     * candidate 3 is the first match, the name ends in " 3".
     */
    private static AgeReference referenceSelectingProfile(ResourceLocation profile, long worldSeed) {
        java.util.UUID id = java.util.UUID.randomUUID();
        for (int candidate = 0; candidate < 100_000; candidate++) {
            String name = "Profile Acceptance " + profile.getPath() + " " + id + " " + candidate;
            ResourceLocation dimension = AgeDefinition.namedDimensionId(name);
            // Long addition of the int hash. Overflow simply wraps, and that wrapped value is what
            // select sees.
            long seed = worldSeed + dimension.hashCode();
            if (AgeRuntimeProfiles.select(seed).equals(profile)) {
                return new AgeReference(id, name);
            }
        }
        // Reached only if no candidate in the range selected the profile. The exception fails the
        // test.
        throw new IllegalStateException("Could not select profile " + profile);
    }

    /**
     * Loads a dimension for each generation profile from a hand-built definition with forced
     * traits. It checks the biome source behaviour for each forced distribution, then the lighting
     * and clock traits. It then covers the four remaining scaled distributions and two
     * single-biome surface materials.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void legacyBaseTerrainProfilesLoadRuntimeDimensions(GameTestHelper helper) {
        for (ResourceLocation profile : AgeGenerationProfiles.all()) {
            java.util.UUID id = java.util.UUID.randomUUID();
            AgeTraits selectedTraits = AgeTraits.select(id.getMostSignificantBits());
            // Forces one biome distribution per known profile: STANDARD gets SINGLE with normal
            // lighting and weather and period 1.0. AMPLIFIED gets TILED, ISLAND gets GRID and CAVE
            // gets TINY, each keeping the seed-selected lighting, weather and celestial values.
            // Any other profile keeps selectedTraits unchanged. The per-profile checks below rely
            // on this mapping.
            AgeTraits traits = profile.equals(AgeGenerationProfiles.STANDARD)
                    ? new AgeTraits(AgeTraits.BiomeDistribution.SINGLE, AgeTraits.Lighting.NORMAL,
                    AgeTraits.Weather.NORMAL, 1.0, 0.0F, 0.0F)
                    : profile.equals(AgeGenerationProfiles.AMPLIFIED)
                    ? new AgeTraits(AgeTraits.BiomeDistribution.TILED, selectedTraits.lighting(),
                    selectedTraits.weather(), selectedTraits.celestialPeriod(),
                    selectedTraits.celestialAngle(), selectedTraits.celestialPhase())
                    : profile.equals(AgeGenerationProfiles.ISLAND)
                    ? new AgeTraits(AgeTraits.BiomeDistribution.GRID, selectedTraits.lighting(),
                    selectedTraits.weather(), selectedTraits.celestialPeriod(),
                    selectedTraits.celestialAngle(), selectedTraits.celestialPhase())
                    : profile.equals(AgeGenerationProfiles.CAVE)
                    ? new AgeTraits(AgeTraits.BiomeDistribution.TINY, selectedTraits.lighting(),
                    selectedTraits.weather(), selectedTraits.celestialPeriod(),
                    selectedTraits.celestialAngle(), selectedTraits.celestialPhase())
                    : selectedTraits;
            // The dimension id embeds the profile path and UUID under a gametest folder, so each
            // run gets a fresh dimension.
            AgeDefinition definition = new AgeDefinition(id,
                    "Profile " + profile.getPath(), id.getMostSignificantBits(), profile,
                    17, helper.getLevel().getGameTime(),
                    ResourceLocation.fromNamespaceAndPath("rivencraft", "gametest/" + profile.getPath() + "_" + id),
                    null, traits);

            // Loads or creates the runtime level directly from the definition, bypassing the
            // saved-data registry.
            ServerLevel level = AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), definition);

            helper.assertTrue(level != null, "The " + profile + " profile must load a runtime dimension");
            // assertTrue has already thrown on null. The continue keeps the rest of the loop from
            // touching a null level.
            if (level == null) {
                continue;
            }
            helper.assertTrue(level.dimension().location().equals(definition.dimensionId()),
                    "The " + profile + " profile must retain its assigned dimension id");
            if (profile.equals(AgeGenerationProfiles.STANDARD)) {
                // SINGLE distribution must leave exactly one possible biome.
                helper.assertValueEqual(level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().size(), 1,
                        "Single Biome Distribution must expose exactly one biome");
            }
            if (profile.equals(AgeGenerationProfiles.AMPLIFIED)) {
                BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
                int availableBiomes = AgeBiomeSelection.eligible(helper.getLevel().registryAccess(),
                        AgeRuntimeProfiles.resolve(profile)).size();
                helper.assertTrue(biomeSource.possibleBiomes().size() >= 2
                                && biomeSource.possibleBiomes().size() <= availableBiomes,
                        "Random Tiled distribution must stay within the available biome pool");
                // getNoiseBiome takes quart coordinates of 4 blocks each. Quart x 64 is block 256,
                // the next 256-block tile east of the origin. The null climate sampler is passed
                // as is.
                Holder<Biome> origin = biomeSource.getNoiseBiome(0, 0, 0, null);
                Holder<Biome> eastTile = biomeSource.getNoiseBiome(64, 0, 0, null);
                helper.assertFalse(origin.equals(eastTile),
                        "Adjacent 256-block Tiled squares must use different biomes");
            }
            if (profile.equals(AgeGenerationProfiles.ISLAND)) {
                BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
                int availableBiomes = AgeBiomeSelection.eligible(helper.getLevel().registryAccess(),
                        AgeRuntimeProfiles.resolve(profile)).size();
                helper.assertTrue(biomeSource.possibleBiomes().size() >= 2
                                && biomeSource.possibleBiomes().size() <= availableBiomes,
                        "Random Grid distribution must stay within the available biome pool");
                // Quart (3, 3) is block (12, 12), still inside chunk (0, 0). Quart x 4 is block
                // 16, the first column of the next chunk east.
                Holder<Biome> origin = biomeSource.getNoiseBiome(0, 0, 0, null);
                Holder<Biome> insideOriginChunk = biomeSource.getNoiseBiome(3, 0, 3, null);
                Holder<Biome> eastChunk = biomeSource.getNoiseBiome(4, 0, 0, null);
                helper.assertTrue(origin.equals(insideOriginChunk),
                        "Grid biomes must remain constant inside each 16-block chunk");
                helper.assertFalse(origin.equals(eastChunk),
                        "Adjacent Grid chunks must use different biomes");
            }
            if (profile.equals(AgeGenerationProfiles.CAVE)) {
                BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
                int caveBiomeCount = AgeBiomeSelection.eligible(helper.getLevel().registryAccess(),
                        AgeRuntimeProfiles.resolve(profile)).size();
                helper.assertTrue(biomeSource instanceof ScaledBiomeSource,
                        "Tiny Biome Distribution must use the serializable scaled biome source");
                helper.assertTrue(biomeSource.possibleBiomes().size() >= 2
                                && biomeSource.possibleBiomes().size() <= caveBiomeCount,
                        "Random cave Tiny distribution must use only eligible cave biomes");
                java.util.Set<Holder<Biome>> sampled = new java.util.HashSet<>();
                // Samples a 17 by 17 grid of quarts from -32 to 32, i.e. blocks -128 to 128 around
                // the origin, collecting the distinct biomes.
                for (int x = -32; x <= 32; x += 4) {
                    for (int z = -32; z <= 32; z += 4) {
                        sampled.add(biomeSource.getNoiseBiome(x, 0, z, null));
                    }
                }
                helper.assertTrue(sampled.size() >= 2,
                        "Tiny Biome Distribution must form multiple seeded regions near spawn");
                // Samples the same quart twice and requires equal holders, so repeated lookups
                // must not vary.
                helper.assertValueEqual(biomeSource.getNoiseBiome(7, 0, -5, null),
                        biomeSource.getNoiseBiome(7, 0, -5, null),
                        "Tiny biome sampling must be deterministic");
            }
            // Lighting checks apply to every profile, using whatever traits the definition
            // carries. DARK must remove skylight, while NORMAL and BRIGHT keep it.
            if (definition.traits().lighting() == AgeTraits.Lighting.DARK) {
                helper.assertFalse(level.dimensionType().hasSkyLight(),
                        "Dark Lighting Ages must suppress dimension skylight");
            } else {
                helper.assertTrue(level.dimensionType().hasSkyLight(),
                        "Normal and Bright Lighting Ages must retain dimension skylight");
            }
            // BRIGHT expects ambient light 0.25 and every other lighting 0.0, compared with a
            // small tolerance.
            float expectedAmbientLight = definition.traits().lighting() == AgeTraits.Lighting.BRIGHT ? 0.25F : 0.0F;
            helper.assertTrue(Math.abs(level.dimensionType().ambientLight() - expectedAmbientLight) < 0.0001F,
                    "The runtime dimension must apply the persisted lighting trait");
            // A stopped cycle must give exactly Float.MIN_VALUE per tick, the smallest positive
            // float, not zero.
            if (definition.traits().hasStoppedCelestialCycle()) {
                helper.assertValueEqual(level.getDayTimePerTick(), Float.MIN_VALUE,
                        "A Zero Length Age must use the stationary nonzero clock rate");
            } else {
                // Day speed is the reciprocal of the period. For example, period 0.5 expects 2.0
                // per tick and period 2.0 expects 0.5.
                float expectedDaySpeed = (float) (1.0 / definition.traits().celestialPeriod());
                helper.assertTrue(Math.abs(level.getDayTimePerTick() - expectedDaySpeed) < 0.0001F,
                        "The runtime dimension must apply the persisted celestial period");
            }
        }

        // Scaled distributions not already covered by a profile above. Their array order fixes the
        // scale each must report.
        var remainingScaledDistributions = new AgeTraits.BiomeDistribution[]{
                AgeTraits.BiomeDistribution.SMALL, AgeTraits.BiomeDistribution.MEDIUM,
                AgeTraits.BiomeDistribution.LARGE, AgeTraits.BiomeDistribution.HUGE};
        // scale runs 1 to 4 and indexes at scale - 1, so SMALL expects 1, MEDIUM 2, LARGE 3 and
        // HUGE 4.
        for (int scale = 1; scale <= remainingScaledDistributions.length; scale++) {
            AgeTraits.BiomeDistribution distribution = remainingScaledDistributions[scale - 1];
            java.util.UUID id = java.util.UUID.randomUUID();
            AgeDefinition definition = new AgeDefinition(id, "Scaled " + distribution, id.getMostSignificantBits(),
                    AgeGenerationProfiles.STANDARD, 17, helper.getLevel().getGameTime(),
                    ResourceLocation.fromNamespaceAndPath("rivencraft",
                            "gametest/scaled_" + distribution.name().toLowerCase() + "_" + id), null,
                    new AgeTraits(distribution, AgeTraits.Lighting.NORMAL, AgeTraits.Weather.NORMAL, 1.0, 0.0F, 0.0F));
            ServerLevel level = AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), definition);
            helper.assertTrue(level != null, distribution + " Biome Distribution must load a runtime dimension");
            if (level != null) {
                BiomeSource biomeSource = level.getChunkSource().getGenerator().getBiomeSource();
                int availableBiomes = AgeBiomeSelection.eligible(helper.getLevel().registryAccess(),
                        AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD)).size();
                helper.assertTrue(biomeSource instanceof ScaledBiomeSource,
                        distribution + " Biome Distribution must use the serializable scaled biome source");
                helper.assertTrue(biomeSource.possibleBiomes().size() >= 2
                                && biomeSource.possibleBiomes().size() <= availableBiomes,
                        distribution + " random distribution must stay within the available biome pool");
                // The cast is only reached after the instanceof assertion above has passed, since
                // a failed assertion throws.
                helper.assertValueEqual(((ScaledBiomeSource) biomeSource).scale(), scale,
                        distribution + " Biome Distribution must use its Legacy scale");
            }
        }

        // Single-biome Ages forced to the End and the Nether must build terrain from that biome's
        // stone: end stone and netherrack.
        assertSingleBiomeSurfaceMaterial(helper, Biomes.THE_END, Blocks.END_STONE);
        assertSingleBiomeSurfaceMaterial(helper, Biomes.NETHER_WASTES, Blocks.NETHERRACK);

        helper.succeed();
    }

    /**
     * Builds a STANDARD-profile Age with seed 0 and an explicit generation plan that pins SINGLE
     * distribution to one biome. It loads the dimension, checks that biome is the only one, then
     * looks for the expected block in the top nine blocks of one column.
     */
    private static void assertSingleBiomeSurfaceMaterial(
            GameTestHelper helper, ResourceKey<Biome> biome, net.minecraft.world.level.block.Block expectedBlock) {
        long seed = 0L;
        // The plan's biome list holds only the requested biome, which the later allMatch check
        // relies on.
        AgeGenerationPlan plan = new AgeGenerationPlan(4, seed, OrderedWriting.EMPTY, java.util.List.of(),
                AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
                new AgeBiomeSelection(AgeTraits.BiomeDistribution.SINGLE, java.util.List.of(biome.location())));
        java.util.UUID id = java.util.UUID.randomUUID();
        AgeDefinition definition = new AgeDefinition(id, "Material " + biome.location(), seed,
                AgeGenerationProfiles.STANDARD, 17, helper.getLevel().getGameTime(),
                ResourceLocation.fromNamespaceAndPath("rivencraft",
                        "gametest/material_" + biome.location().getPath() + "_" + id), null,
                new AgeTraits(AgeTraits.BiomeDistribution.SINGLE, AgeTraits.Lighting.NORMAL,
                        AgeTraits.Weather.NORMAL, 1.0, 0.0F, 0.0F), plan);
        ServerLevel level = AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), definition);
        helper.assertTrue(level != null, biome.location() + " material test Age must load");
        if (level == null) {
            return;
        }
        helper.assertTrue(level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
                        .allMatch(holder -> holder.is(biome)),
                "The material test Age must select " + biome.location());

        boolean foundExpectedSurface = false;
        int sampleX = 64;
        int sampleZ = 64;
        // Loads chunk (4, 4), since 64 >> 4 is 4, so the heightmap and block reads below see
        // generated terrain.
        level.getChunk(sampleX >> 4, sampleZ >> 4);
        // OCEAN_FLOOR_WG gives the first y above the highest solid block during generation, so
        // subtracting 1 lands on that top block.
        int surfaceY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sampleX, sampleZ) - 1;
        // Checks depths 0 to 8, i.e. nine blocks from the top downward, and stops at the first
        // match.
        for (int depth = 0; depth <= 8; depth++) {
            if (level.getBlockState(new BlockPos(sampleX, surfaceY - depth, sampleZ)).is(expectedBlock)) {
                foundExpectedSurface = true;
                break;
            }
        }
        helper.assertTrue(foundExpectedSurface, biome.location() + " terrain must expose "
                + expectedBlock.getDescriptionId() + " across the sampled surface");
    }

    /**
     * Places leaves at the target and above it with air below. Plain travel must still land
     * exactly on the recorded position, in the same dimension, with the recorded yaw and pitch.
     */
    @GameTest(template = "empty")
    public static void travelUsesLeafyDestinationWithoutFloor(GameTestHelper helper) {
        // The air below removes any floor, so the only blocks at the destination are leaves.
        helper.setBlock(ORIGIN.below(), Blocks.AIR);
        helper.setBlock(ORIGIN, Blocks.OAK_LEAVES);
        helper.setBlock(ORIGIN.above(), Blocks.OAK_LEAVES);
        BlockPos destination = helper.absolutePos(ORIGIN);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        LinkTarget target = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), destination), 90.0F, 15.0F);

        // LinkProperties(8) is passed to travel. The assertions below expect no shift away from
        // the recorded spot.
        LinkingService.LinkResult result = LinkingService.travel(player, target, new LinkProperties(8));

        helper.assertValueEqual(result, LinkingService.LinkResult.SUCCESS,
                "A Linking Book must accept leaf blocks even without a floor");
        helper.assertTrue(player.level() == helper.getLevel(),
                "Travel must remain in the recorded dimension");
        // atBottomCenterOf gives the block's centre at its floor. A squared distance below 0.001
        // means the player stands on the recorded block itself.
        helper.assertTrue(player.position().distanceToSqr(Vec3.atBottomCenterOf(destination)) < 0.001,
                "The recorded leafy destination itself must be selected");
        helper.assertTrue(Math.abs(player.getYRot() - 90.0F) < 0.01F && Math.abs(player.getXRot() - 15.0F) < 0.01F,
                "Travel must restore the recorded orientation");
        helper.succeed();
    }

    /**
     * Empties a 13 by 7 by 13 box around the target so nothing there can support a player. Stone
     * is placed under one spot 6 blocks east. travelWithFooting must move the player to a spot
     * whose block below has a sturdy top face.
     */
    @GameTest(template = "empty")
    public static void descriptiveTravelFindsAlternateFooting(GameTestHelper helper) {
        BlockPos absoluteOrigin = helper.absolutePos(ORIGIN);
        // The box spans offsets -6 to 6 horizontally and -3 to 3 vertically. The stone placed at
        // offset (6, -1, 0) therefore lies inside it and is set after clearing.
        for (BlockPos pos : BlockPos.betweenClosed(
                absoluteOrigin.offset(-6, -3, -6), absoluteOrigin.offset(6, 3, 6))) {
            helper.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        BlockPos alternateDestination = absoluteOrigin.offset(6, 0, 0);
        // The only solid block left in the cleared box, so it is the one footing the search can
        // find within it.
        helper.getLevel().setBlock(alternateDestination.below(), Blocks.STONE.defaultBlockState(), 2);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        LinkTarget target = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), absoluteOrigin), 0.0F, 0.0F);

        // Called with LinkProperties(8), the same as the plain travel tests.
        helper.assertValueEqual(LinkingService.travelWithFooting(player, target, new LinkProperties(8)),
                LinkingService.LinkResult.SUCCESS,
                "Descriptive Book travel must find an alternate grounded arrival");
        BlockPos landing = player.blockPosition();
        helper.assertTrue(helper.getLevel().getBlockState(landing.below())
                        .isFaceSturdy(helper.getLevel(), landing.below(), net.minecraft.core.Direction.UP),
                "The alternate arrival must have sturdy footing");
        helper.succeed();
    }

    /**
     * Fills a 9 by 5 by 9 box around the target with stone, offsets -4 to 4 horizontally and -2 to
     * 2 vertically. Plain travel must then report NO_SAFE_DESTINATION instead of moving the
     * player.
     */
    @GameTest(template = "empty")
    public static void travelRejectsBlockedDestination(GameTestHelper helper) {
        BlockPos absoluteOrigin = helper.absolutePos(ORIGIN);
        // The fill covers the target block and the block above it, so there is no room for the
        // player at the recorded position.
        for (BlockPos pos : BlockPos.betweenClosed(
                absoluteOrigin.offset(-4, -2, -4), absoluteOrigin.offset(4, 2, 4))) {
            helper.getLevel().setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        LinkTarget target = new LinkTarget(
                GlobalPos.of(helper.getLevel().dimension(), absoluteOrigin), 0.0F, 0.0F);

        LinkingService.LinkResult result = LinkingService.travel(player, target, new LinkProperties(8));

        // Only the result code is checked here, not the player's position.
        helper.assertValueEqual(result, LinkingService.LinkResult.NO_SAFE_DESTINATION,
                "Linking must fail rather than placing a player inside a blocked destination");
        helper.succeed();
    }
}
