/*
 * Exercises the Age instability code in a live server level through NeoForge GameTests. Each test
 * builds its own fixtures, checks them with GameTestHelper asserts and ends with succeed, except
 * the burning test, which succeeds inside a delayed callback. Most checks compare a value with its
 * NBT save-and-load round trip or with a second identical call. The level-backed controls are the
 * only shared state, and the test that disables an Age there turns it back on before it finishes.
 */
package net.priredor.rivencraft.book;

import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder registers these tests under the rivencraft namespace, and turning template prefixing
 * off lets each test name the bare "empty" structure template.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class AgeInstabilityRuntimeGameTests {
    private AgeInstabilityRuntimeGameTests() {
    }

    @GameTest(template = "empty")
    public static void selectionIsDeterministicAndFrozen(GameTestHelper helper) {
        // This single-contribution score is the case the test expects to select providers, as
        // opposed to legacyNeutral further down.
        AgeInstability score = new AgeInstability(2, 30_000, java.util.List.of(
                new AgeInstability.Contribution("fixture", -1, 30_000, "provider selection")));
        // Seed 44 is fixed, so calling select a second time with the same score and seed checks
        // that selection depends only on those inputs.
        AgeInstabilityPlan first = AgeInstabilityPlan.select(score, 44L);
        helper.assertTrue(!first.providers().isEmpty(), "An eligible score must select providers");
        helper.assertValueEqual(AgeInstabilityPlan.select(score, 44L), first,
                "The same Age seed and frozen score must select the same providers");
        helper.assertValueEqual(AgeInstabilityPlan.load(first.save()), first,
                "Saved provider IDs and levels must survive a round trip");
        // Every selected entry needs a level above zero and an ID that the provider catalog lists.
        helper.assertTrue(first.providers().stream().allMatch(provider ->
                provider.level() > 0 && InstabilityProviderCatalog.contains(provider.id())),
                "Only audited providers with positive levels may be selected");
        helper.assertTrue(AgeInstabilityPlan.select(AgeInstability.legacyNeutral(), 44L).providers().isEmpty(),
                "Neutral old Ages must stay inert");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void savedPlanSurvivesAgeUpdatesAndMissingHandlers(GameTestHelper helper) {
        // The example namespace is outside the catalog, so this checks that loading keeps IDs that
        // merely parse, whether or not anything handles them.
        ResourceLocation optional = ResourceLocation.parse("example:optional_provider");
        AgeInstabilityPlan plan = new AgeInstabilityPlan(1, java.util.List.of(
                new AgeInstabilityPlan.ProviderLevel(optional, 2)));
        helper.assertValueEqual(AgeInstabilityPlan.load(plan.save()), plan,
                "A syntactically valid provider ID must persist even if no handler is installed");

        java.util.UUID id = java.util.UUID.randomUUID();
        // The full constructor stores the plan explicitly, so withSpawn is required to carry it
        // over unchanged instead of selecting a new one.
        AgeDefinition age = new AgeDefinition(id, "Runtime", 91L, AgeGenerationProfiles.STANDARD, 17, 0L,
                AgeDefinition.dimensionId(id), null, AgeTraits.LEGACY_DEFAULTS,
                null, null, java.util.List.of(), AgeInstability.legacyNeutral(), plan);
        helper.assertValueEqual(age.withSpawn(new net.minecraft.core.BlockPos(1, 64, 2)).instabilityPlan(), plan,
                "Setting an Age spawn must not reroll selected providers");

        // Type 10 is the NBT compound tag id, so this edits the first provider entry and swaps in
        // an ID containing a space, which cannot parse as a resource location.
        net.minecraft.nbt.CompoundTag corrupt = plan.save();
        corrupt.getList("Providers", 10).getCompound(0)
                .putString("Id", "bad provider id");
        // Only IllegalArgumentException sets the flag; any other exception escapes and fails the
        // test.
        boolean rejected = false;
        try {
            AgeInstabilityPlan.load(corrupt);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        helper.assertTrue(rejected, "Malformed provider IDs must fail clearly");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void perAgeControlsPersistWithoutChangingScoresOrOtherAges(GameTestHelper helper) {
        java.util.UUID first = java.util.UUID.randomUUID();
        java.util.UUID second = java.util.UUID.randomUUID();
        // A new controls object has no overrides, so both random Age IDs start out enabled.
        AgeInstabilityControls controls = new AgeInstabilityControls();
        helper.assertTrue(controls.enabled(first) && controls.enabled(second),
                "Ages must be enabled by default");

        // The test requires setEnabled to return true when it disables the first Age while the
        // second stays enabled.
        helper.assertTrue(controls.setEnabled(first, false) && !controls.enabled(first) && controls.enabled(second),
                "Disabling one Age must not change another");
        // The controls are saved into an empty tag and loaded again with the level's registry
        // access, and the disabled override has to survive.
        AgeInstabilityControls restored = AgeInstabilityControls.load(
                controls.save(new net.minecraft.nbt.CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(!restored.enabled(first) && restored.enabled(second),
                "The per-Age override must survive a save round trip");

        helper.assertTrue(restored.setEnabled(first, true) && restored.enabled(first),
                "Re-enabling must remove the override");
        // This shorter constructor is given no score and no plan, and the test expects a zero
        // score and an empty provider list from it.
        AgeDefinition oldAge = new AgeDefinition(first, "Old Age", 1L, AgeGenerationProfiles.STANDARD, 17,
                0L, AgeDefinition.dimensionId(first), null, AgeTraits.LEGACY_DEFAULTS);
        helper.assertValueEqual(oldAge.instability().score(), 0,
                "A pre-scoring Age must remain neutral regardless of runtime controls");
        helper.assertTrue(oldAge.instabilityPlan().providers().isEmpty(),
                "Runtime controls must not generate providers for old Ages");

        // The status helper must distinguish the per-Age runtime override
        // from providers that have no installed handler.
        AgeInstabilityControls live = AgeInstabilityControls.get(helper.getLevel());
        live.setEnabled(first, false);
        // A catalog provider ID still has to report "Age disabled" while the Age itself is
        // switched off.
        helper.assertValueEqual(AgeInstabilityRuntime.providerStatus(helper.getLevel(), oldAge,
                ResourceLocation.parse("rivencraft:poison")), "Age disabled",
                "Diagnostics must distinguish an Age override from the saved plan");
        live.setEnabled(first, true);
        // Once the override is gone, a provider with no installed handler has to report "handler
        // unavailable".
        helper.assertValueEqual(AgeInstabilityRuntime.providerStatus(helper.getLevel(), oldAge,
                ResourceLocation.parse("example:missing_handler")), "handler unavailable",
                "Unknown saved providers must not be reported as active");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void instabilityControlCommandsRequireOperatorPermission(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The lookup looks only for a top-level literal named rivencraft on the dispatcher root.
        CommandNode<CommandSourceStack> command = server.getCommands().getDispatcher()
                .getRoot().getChild("rivencraft");
        helper.assertTrue(command != null, "Rivencraft commands must be registered on a dedicated server");
        // canUse checks the requirement on that root node, so permission level 0 must be refused
        // and level 2 accepted.
        helper.assertTrue(!command.canUse(server.createCommandSourceStack().withPermission(0))
                        && command.canUse(server.createCommandSourceStack().withPermission(2)),
                "Non-operators cannot reach Age instability enable/disable commands");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void ageScopeRotationAndActionBudgetAreBounded(GameTestHelper helper) {
        ResourceLocation first = ResourceLocation.parse("rivencraft:age/first");
        ResourceLocation second = ResourceLocation.parse("rivencraft:age/second");
        ResourceLocation third = ResourceLocation.parse("rivencraft:age/third");
        // The test level's own dimension and the rivencraft:preview dimension both have to be
        // reported as not being Ages.
        helper.assertTrue(!AgeInstabilityRuntime.isAgeDimension(helper.getLevel().dimension().location()),
                "The GameTest Overworld must never be treated as an Age");
        helper.assertTrue(!AgeInstabilityRuntime.isAgeDimension(ResourceLocation.parse("rivencraft:preview")),
                "Preview worlds must not receive Age effects");

        java.util.List<ResourceLocation> loaded = java.util.List.of(first, second, third);
        // With a cap of 1, ticks 0, 1 and 2 must admit first, second and third in that order, so
        // each loaded Age gets its turn.
        helper.assertTrue(AgeInstabilityRuntime.admitted(loaded, first, 0L, 1)
                        && AgeInstabilityRuntime.admitted(loaded, second, 1L, 1)
                        && AgeInstabilityRuntime.admitted(loaded, third, 2L, 1),
                "A global cap must rotate fairly among loaded Ages");

        // A budget of 2 allows two claims; the third returns false, and remaining stays at 0
        // rather than dropping to -1.
        AgeInstabilityRuntime.Budget budget = new AgeInstabilityRuntime.Budget(2);
        helper.assertTrue(budget.claim() && budget.claim() && !budget.claim(),
                "A handler cannot claim more actions than the Age budget");
        helper.assertValueEqual(budget.remaining(), 0, "The budget must not go negative");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void hazardCooldownAndAttemptSequenceSurviveReload(GameTestHelper helper) {
        // The boolean picks the hazard type, which the messages call lightning (true) and
        // explosion (false); with a 200-tick cooldown, both types are ready at tick 1000 before
        // anything is recorded.
        AgeHazardSavedData data = new AgeHazardSavedData();
        helper.assertTrue(data.ready(true, 1_000L, 200) && data.ready(false, 1_000L, 200),
                "Each hazard type starts eligible independently");
        helper.assertValueEqual(data.nextAttempt(), 0L, "First hazard roll has a stable sequence");
        // After the lightning record at 1000, tick 1199 is only 199 ticks later and still blocked,
        // while the other hazard type is unaffected.
        data.record(true, 1_000L);
        helper.assertTrue(!data.ready(true, 1_199L, 200) && data.ready(false, 1_199L, 200),
                "Lightning cooldown must not suppress explosions");

        // Reloading must advance nextAttempt from 0 to 1 and keep the cooldown, so the first ready
        // tick is 1000 + 200 = 1200.
        AgeHazardSavedData restored = AgeHazardSavedData.load(data.save(new net.minecraft.nbt.CompoundTag(),
                helper.getLevel().registryAccess()), helper.getLevel().registryAccess());
        helper.assertValueEqual(restored.nextAttempt(), 1L,
                "Restart must not replay the previous roll");
        helper.assertTrue(!restored.ready(true, 1_199L, 200) && restored.ready(true, 1_200L, 200),
                "Reloaded cooldown must still enforce the minimum interval");
        // The meteor cooldown has its own timestamp, so it is ready at 1200 even though lightning
        // was just recorded.
        helper.assertTrue(restored.meteorReady(1_200L, 200), "Meteor cooldown starts independently");
        restored.recordMeteor(1_200L);
        // After a reload, the meteor recorded at 1200 is blocked at 1399 and ready again at 1400.
        AgeHazardSavedData meteorReloaded = AgeHazardSavedData.load(restored.save(
                new net.minecraft.nbt.CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(!meteorReloaded.meteorReady(1_399L, 200)
                        && meteorReloaded.meteorReady(1_400L, 200),
                "A meteor attempt must not replay immediately after restart");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void environmentalCardsPreserveLegacyDeckAndAgeScope(GameTestHelper helper) {
        // Meteors and burning must be in the catalog, while erosion must stay out of it so that
        // selection does not change.
        helper.assertTrue(InstabilityProviderCatalog.contains(ResourceLocation.parse("rivencraft:meteors"))
                        && InstabilityProviderCatalog.contains(ResourceLocation.parse("rivencraft:burning")),
                "Meteor and burning must retain their audited Legacy deck cards");
        helper.assertTrue(!InstabilityProviderCatalog.contains(ResourceLocation.parse("rivencraft:erosion")),
                "Enabling dormant erosion must not silently change frozen provider selection");

        ServerLevel level = helper.getLevel();
        AgeInstabilityRuntime.Budget budget = new AgeInstabilityRuntime.Budget(1);
        // The Age's dimension is rivencraft:age/fixture, but the context below runs in the test
        // level, so the two never match.
        AgeDefinition age = new AgeDefinition(java.util.UUID.randomUUID(), "Fixture", 1L,
                AgeGenerationProfiles.STANDARD, 17, 0L, ResourceLocation.parse("rivencraft:age/fixture"),
                null, AgeTraits.LEGACY_DEFAULTS, null, null, java.util.List.of(),
                AgeInstability.legacyNeutral(), AgeInstabilityPlan.empty());
        AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(
                level, age, java.util.List.of(new ChunkPos(0, 0)),
                level.getServer().getTickCount(), budget);
        // matchesAge must accept only the Age's own dimension ID and reject both another Age and
        // the test level's dimension.
        helper.assertTrue(AgeEnvironmentalProviders.matchesAge(age, age.dimensionId())
                        && !AgeEnvironmentalProviders.matchesAge(age, ResourceLocation.parse("rivencraft:age/other"))
                        && !AgeEnvironmentalProviders.matchesAge(age, level.dimension().location()),
                "One player's environmental Age effects must not leak into another Age or the Overworld");

        // Each provider is applied at level 1, including erosion, which is not in the catalog.
        for (String path : java.util.List.of("meteors", "burning", "erosion")) {
            AgeEnvironmentalProviders.apply(context, ResourceLocation.parse("rivencraft:" + path), 1);
        }
        // The budget still reads 1, so none of the three calls claimed an action in the mismatched
        // dimension.
        helper.assertValueEqual(budget.remaining(), 1,
                "Environmental effects must never run in the GameTest Overworld");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void burningPersistsOnDrySurvivalPlayer(GameTestHelper helper) {
        // Survival mode is set because the test is about fire on a player who is not in creative
        // mode.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Four seconds at 20 ticks per second is 80 ticks, and the check accepts anything from 79
        // up.
        player.igniteForSeconds(4.0F);
        helper.assertTrue(player.getRemainingFireTicks() >= 79,
                "Burning should set at least four seconds of server-side fire ticks");
        // The assert runs two ticks later, after the server has ticked the player, and the test
        // succeeds only from inside this callback.
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(player.isOnFire() && player.getRemainingFireTicks() > 0,
                    "A dry survival player should remain on fire after Minecraft ticks the entity");
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void hazardRollMatchesLegacyChunkOpportunity(GameTestHelper helper) {
        // The four inputs go through the same formula; only the first and second arguments change
        // between oneChunk and nearby, and only the fourth between nearby, thunder and clear.
        double oneChunk = AgeHazardProviders.legacyChance(1, 1, 1, 1_000);
        double nearby = AgeHazardProviders.legacyChance(81, 20, 1, 1_000);
        double thunder = AgeHazardProviders.legacyChance(81, 20, 1, 5_000);
        double clear = AgeHazardProviders.legacyChance(81, 20, 1, 100_000);
        // With all unit inputs and 1000, the result has to equal 0.001 within 0.000001.
        helper.assertTrue(Math.abs(oneChunk - 0.001D) < 0.000_001D,
                "One chunk tick must retain Legacy's 1/1000 explosion roll");
        helper.assertTrue(nearby > 0.79D && nearby < 0.82D,
                "Nearby loaded chunks must produce frequent bounded explosions");
        // A larger fourth argument (100000 against 5000) must give a smaller but still positive
        // chance.
        helper.assertTrue(thunder > clear && clear > 0.0D,
                "Legacy lightning must be more frequent in thunder than clear weather");
        // A zero first argument must give exactly zero, whatever the other inputs are.
        helper.assertTrue(AgeHazardProviders.legacyChance(0, 20, 1, 1_000) == 0.0D,
                "Unloaded chunks must never produce a hazard opportunity");
        helper.succeed();
    }
}
