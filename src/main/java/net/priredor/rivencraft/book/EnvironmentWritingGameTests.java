/*
 * GameTests that check environment pages (creative catalog entries, seasons, sky and celestial
 * colors, celestial modifiers, eclipses, and runtime Age dimensions). Most tests build an
 * OrderedWriting that starts with a link panel, followed by symbol pages from the page helper.
 * They compile it with AgeGenerationPlan.compile using a fixed seed, the STANDARD profile and
 * AgeTraits.select of that seed. They then read the results through AgeEnvironmentCompiler,
 * AgeSkyProfile or WritingGrammar, and repeat the check after a plan save/load round trip. Tests
 * share no fields; some write Age entries into the level's AgeRegistrySavedData, and each ends
 * with helper.succeed() once its assertions pass.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder value is the namespace used for structure templates, and disabling the prefix means
 * the "empty" template in every test is looked up by that bare name rather than one prefixed with
 * the class name.
 */
@GameTestHolder("rivencraft_archive_environment")
@PrefixGameTestTemplate(false)
public final class EnvironmentWritingGameTests {
    /**
     * Never instantiated; the game test framework discovers and invokes the static annotated
     * methods directly.
     */
    private EnvironmentWritingGameTests() {}

    /**
     * Checks that cave and Nether biome pages are split into their own creative category while
     * ordinary biomes stay in the general one.
     */
    @GameTest(template = "empty")
    public static void caveBiomesHaveSeparateCreativePages(GameTestHelper helper) {
        // One registry access is reused for both category queries so the two page lists are built
        // against the same registries.
        var registries = helper.getLevel().registryAccess();
        var overworldPages = PageItem.creativeSymbolPages(
            registries,
            ResourceLocation.fromNamespaceAndPath("rivencraft", "biome"));
        var cavePages = PageItem.creativeSymbolPages(
            registries,
            ResourceLocation.fromNamespaceAndPath("rivencraft", "cave_biome"));

        helper.assertTrue(
            PageItem.bundledCreativeCategories().contains(ResourceLocation.fromNamespaceAndPath("rivencraft", "cave_biome")),
            "The cave biome creative tab must be registered");
        // Each page is expected to carry a SymbolReference; orElseThrow and the cast make a page
        // without one fail the test instead of being silently skipped.
        helper.assertTrue(overworldPages.stream().anyMatch(page ->
                ((SymbolReference) PageItem.content(page).symbol().orElseThrow()).id().getPath().equals("biome/desert")),
            "Biome pages must remain in the Biome tab");
        helper.assertTrue(cavePages.stream().anyMatch(page ->
                ((SymbolReference) PageItem.content(page).symbol().orElseThrow()).id().getPath().equals("biome/lush_caves")),
            "Cave biomes need their own tab");
        helper.assertTrue(cavePages.stream().anyMatch(page ->
                ((SymbolReference) PageItem.content(page).symbol().orElseThrow()).id().getPath().equals("biome/crimson_forest")),
            "Nether biomes belong in the Cave tab");
        // The negative check guards the split: finding lush caves among the general biome pages
        // would mean the cave category merely duplicates entries instead of moving them.
        helper.assertFalse(overworldPages.stream().anyMatch(page ->
                ((SymbolReference) PageItem.content(page).symbol().orElseThrow()).id().getPath().equals("biome/lush_caves")),
            "Cave biomes must leave the general Biome tab");
        helper.succeed();
    }

    /**
     * Checks that every supported environment page appears both in the bundled creative symbol
     * list and in the pages actually built from registries, and that each resolves as usable
     * writing.
     */
    @GameTest(template = "empty")
    public static void environmentPagesEnterCreativeAndJeiFeed(GameTestHelper helper) {
        // Paths are relative to the rivencraft namespace; number/0 and number/24 are the lowest
        // and highest digits of the base-25 number pages.
        var expected = Set.of(
            "lighting/normal", "lighting/dark", "lighting/bright",
            "sky/overworld", "sky/nether", "sky/end", "sky/static",
            "color/red", "color/green", "color/blue", "color/black", "color/white",
            "number/0", "number/24",
            "weather/normal", "weather/fast", "weather/slow", "weather/off", "weather/always", "weather/storm",
            "celestial/normal_time", "celestial/sun", "celestial/moon", "size/large", "angle/east",
            "direction/clockwise", "direction/counterclockwise",
            "season/no_seasons", "season/seasons",
            "season/eternal_winter", "season/eternal_summer", "season/eternal_fall", "season/eternal_spring",
            "period/zero", "period/half", "period/full", "period/double",
            "phase/nadir", "phase/rising", "phase/zenith", "phase/setting");
        var registries = helper.getLevel().registryAccess();
        // Unlike the biome test, pages without a symbol are filtered out here before orElseThrow,
        // so non-symbol pages in the full creative list cannot fail this test.
        var creative = PageItem.creativeSymbolPages(registries).stream()
                .map(PageItem::content)
                .filter(content -> content.symbol().isPresent())
                .map(content -> content.symbol().orElseThrow().id().getPath())
                .collect(Collectors.toSet());

        // Both sources must contain the whole set, so a page that is bundled but never built from
        // registries, or the reverse, fails the check.
        helper.assertTrue(
                PageItem.bundledCreativeSymbols().containsAll(expected) && creative.containsAll(expected),
                "Every supported environment page must enter the creative index JEI also consumes");
        // Twenty-five number pages cover digits 0 through 24, matching the number/0 and number/24
        // paths in the expected set.
        helper.assertValueEqual(
                PageItem.bundledCreativeSymbols().stream().filter(path -> path.startsWith("number/")).count(),
                25L,
                "Creative and JEI must expose all 25 D'ni number pages");
        // For each path, the symbol must be known to SymbolCatalog and the bundled creative page
        // for it must count as usable writing, so a catalog entry without a matching symbol
        // definition is caught.
        for (var path : expected) {
            var id = ResourceLocation.fromNamespaceAndPath("rivencraft", path);
            helper.assertTrue(
                    SymbolCatalog.isKnown(new SymbolReference(id))
                            && PageItem.isUsableWriting(PageItem.createBundledCreativePage(path)),
                    "Environment page must resolve as valid writing: " + path);
        }
        // Snow, cloudy and rain variants are checked by name so they cannot reappear in the
        // creative index as working pages.
        helper.assertFalse(
                creative.contains("weather/snow")
                        || creative.contains("weather/cloudy")
                        || creative.contains("weather/rain"),
                "Unsupported precipitation variants must not appear as working pages");
        helper.succeed();
    }

    /**
     * Checks that the No Seasons page compiles without a season mod, survives plan reload, and
     * that two season pages still parse as creatable but unstable writing.
     */
    @GameTest(template = "empty")
    public static void seasonalPagesAreExclusiveAndPersist(GameTestHelper helper) {
        var writing = new OrderedWriting(List.of(WritingEntry.linkPanel(), page("season/no_seasons")));
        // Seed 42 is passed both to compile and to AgeTraits.select so the plan and its seeded
        // traits come from the same Age seed.
        var plan = AgeGenerationPlan.compile(
                writing, 42L, AgeGenerationProfiles.STANDARD, AgeTraits.select(42L), helper.getLevel().registryAccess());
        helper.assertValueEqual(AgeSeasonMode.from(plan), AgeSeasonMode.NO_SEASONS,
                "No Seasons must compile without an installed season mod");
        helper.assertValueEqual(AgeSeasonMode.from(AgeGenerationPlan.load(plan.save())), AgeSeasonMode.NO_SEASONS,
                "The Age's seasonal policy must survive reload");

        // Two season pages in one writing form the conflict; parsing must still allow creation,
        // charging instability rather than rejecting the book.
        var conflict = new OrderedWriting(List.of(WritingEntry.linkPanel(), page("season/no_seasons"),
                page("season/eternal_winter")));
        helper.assertTrue(WritingGrammar.parse(conflict).canCreate(),
                "A repeated seasonal page must be recoverable as unstable writing");
        // The conflict is expected to add exactly 500 instability and nothing else in this writing
        // contributes, so any change to the seasonal charge shows up here.
        helper.assertValueEqual(WritingGrammar.parse(conflict).writingInstability(), 500,
                "The seasonal conflict must contribute instability");
        helper.succeed();
    }

    /**
     * Checks seeded random season selection, which the assertion messages tie to Serene being
     * present, and that the chosen mode survives spawn updates, authored overrides and saved-data
     * reload.
     */
    @GameTest(template = "empty")
    public static void omittedSeasonPageSelectsOnlyWhenSereneIsPresent(GameTestHelper helper) {
        // A null plan stands for an Age with no authored writing; with the third argument false,
        // select must return null rather than a mode.
        helper.assertTrue(AgeSeasonMode.select(null, 42L, false) == null,
                "An Age made without Serene must not receive a random seasonal modifier");
        // Calling select twice with the same seed must give equal results, so selection may depend
        // only on its inputs and not on shared random state.
        var selected = AgeSeasonMode.select(null, 42L, true);
        helper.assertValueEqual(selected, AgeSeasonMode.select(null, 42L, true),
                "The same Age seed must select the same seasonal modifier");
        helper.assertTrue(selected != null, "Serene must select a mode when no season page is authored");

        // The selected mode is passed as the final constructor argument; withSpawn must carry it
        // into the new definition, or AgeSeasonMode.from would lose it.
        var age = new AgeDefinition(UUID.randomUUID(), "Season Test", 42L,
                AgeGenerationProfiles.STANDARD, 17, 0L,
                AgeDefinition.dimensionId(UUID.randomUUID()), null, AgeTraits.select(42L), null, selected);
        helper.assertValueEqual(AgeSeasonMode.from(age.withSpawn(BlockPos.ZERO)), selected,
                "Updating an Age spawn must preserve the chosen seasonal modifier");

        var withAuthored = new OrderedWriting(List.of(WritingEntry.linkPanel(), page("season/no_seasons")));
        // With an authored No Seasons page in the plan, select must return NO_SEASONS even though
        // the flag allowing random selection is true.
        var plan = AgeGenerationPlan.compile(
                withAuthored, 42L, AgeGenerationProfiles.STANDARD, AgeTraits.select(42L),
                helper.getLevel().registryAccess());
        helper.assertValueEqual(AgeSeasonMode.select(plan, 42L, true), AgeSeasonMode.NO_SEASONS,
                "An authored season page must override random selection");

        var reference = new AgeReference(UUID.randomUUID(), "Season Persistence");
        // The saved data is fetched before resolveOrCreate so data.save below serializes the
        // registry that now includes the new reference.
        var data = AgeRegistrySavedData.get(helper.getLevel());
        AgeRegistrySavedData.resolveOrCreate(helper.getLevel(), reference);
        var tag = data.save(new CompoundTag(), helper.getLevel().registryAccess());
        // getList with TAG_COMPOUND yields an empty list if the key is missing or holds another
        // element type; the loop would then inject nothing and the final assertion would fail.
        var ages = tag.getList("Ages", Tag.TAG_COMPOUND);
        // Inject the selected mode into the saved entry to verify it is read back on load
        for (int index = 0; index < ages.size(); ++index) {
            var entry = ages.getCompound(index);
            // Only the entry whose Id matches this test's reference is changed; break stops after
            // the first match, leaving other Ages in the tag as saved.
            if (entry.getUUID("Id").equals(reference.id())) {
                entry.putString("SeasonMode", selected.name());
                break;
            }
        }
        // load rebuilds a separate registry from the edited tag, so this reads the injected
        // SeasonMode string back through the real load path; orElseThrow fails the test if the
        // entry is gone.
        var reloaded = AgeRegistrySavedData.load(tag, helper.getLevel().registryAccess()).find(reference.id()).orElseThrow();
        helper.assertValueEqual(reloaded.seasonMode(), selected,
                "The selected seasonal modifier must survive Age data reload");
        helper.succeed();
    }

    /**
     * Checks that a numbered color with a Static Sky page selects the custom sky renderer and a
     * fixed tint, and that both survive plan reload.
     */
    @GameTest(template = "empty")
    public static void authoredStaticSkyColorSurvivesWritingAndFeedsPreview(GameTestHelper helper) {
        // Number 20 sits directly before the blue color page, so it sets the blue channel; the
        // other pages set terrain, sky style and time.
        var writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), page("number/20"), page("color/blue"),
                page("sky/static"), page("celestial/normal_time")));
        var seeded = AgeTraits.select(44L);
        var plan = AgeGenerationPlan.compile(
                writing, 44L, AgeGenerationProfiles.STANDARD, seeded, helper.getLevel().registryAccess());

        // staticSky reads the written plan, not the seeded traits, so AgeTraits.select(44L) cannot
        // supply the static sky by itself.
        helper.assertTrue(AgeEnvironmentCompiler.staticSky(plan),
                "The authored Static Sky page must survive Age compilation");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.skyEffects(plan, BuiltinDimensionTypes.OVERWORLD_EFFECTS),
                AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS,
                "The static sky must select Rivencraft's custom renderer");
        // The 0xFF77AAFF argument is a fallback tint; the authored color replaces it. Number 20 at
        // ten per digit gives blue 200, i.e. 0x0000C8 with red and green left at zero.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.selectedSkyColor(plan, BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0xFF77AAFF),
                0x0000C8,
                "The authored color must tint the sky and preview consistently");

        var reloaded = AgeGenerationPlan.load(plan.save());
        helper.assertTrue(AgeEnvironmentCompiler.staticSky(reloaded),
                "A saved Age must retain its static sky choice");
        helper.assertValueEqual(AgeEnvironmentCompiler.skyColor(reloaded), 0x0000C8,
                "A saved Age must retain its sky color choice");

        // A second plan uses the End sky with number 15 before red, to show that a color page
        // overrides a non-Overworld sky's default tint.
        var coloredSky = AgeGenerationPlan.compile(
                new OrderedWriting(List.of(WritingEntry.linkPanel(), page("terrain/standard"), page("number/15"),
                        page("color/red"), page("sky/end"), page("celestial/normal_time"))),
                45L, AgeGenerationProfiles.STANDARD, AgeTraits.select(45L), helper.getLevel().registryAccess());
        // Although the sky page is sky/end, the presence of a color page makes the plan choose
        // CUSTOM_SKY_EFFECTS rather than the End effects.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.skyEffects(coloredSky, BuiltinDimensionTypes.OVERWORLD_EFFECTS),
                AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS,
                "A color page must make non-Overworld skies renderable by the custom sky effect");
        // Number 15 times ten gives red 150, which is 0x96, so the expected color is 0x960000.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.selectedSkyColor(coloredSky, BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0xFF77AAFF),
                0x960000,
                "A color page must override the selected sky type's default tint");

        // The bundled catalog must list the static sky, a color and the highest number digit, so
        // these pages can be obtained outside the test.
        helper.assertTrue(PageItem.bundledCreativeSymbols().contains("sky/static")
                        && PageItem.bundledCreativeSymbols().contains("color/blue")
                        && PageItem.bundledCreativeSymbols().contains("number/24"),
                "New sky pages must be available through the Creative and JEI page catalog");
        helper.succeed();
    }

    /**
     * Checks that two color pages before one sky, and two before one sun, blend into one color
     * each instead of the later page replacing the earlier one.
     */
    @GameTest(template = "empty")
    public static void skyAndCelestialColorsBlendWithoutRequiringBodies(GameTestHelper helper) {
        // Pairs read as number then color: 10 red and 5 blue feed the Overworld sky; 12 green and
        // 7 blue feed the sun that follows.
        var writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), page("number/10"), page("color/red"),
                page("number/5"), page("color/blue"), page("sky/overworld"),
                page("number/12"), page("color/green"), page("number/7"), page("color/blue"), page("celestial/sun")));
        helper.assertTrue(WritingGrammar.parse(writing).canCreate(),
                "Two sky colors and two colors for one sun must be valid writing");
        var traits = AgeTraits.select(46L);
        var plan = AgeGenerationPlan.compile(
                writing, 46L, AgeGenerationProfiles.STANDARD, traits, helper.getLevel().registryAccess());

        // At ten per digit the sky blends to red 100 (0x64) and blue 50 (0x32), giving 0x640032
        // with green unset at zero.
        helper.assertValueEqual(AgeEnvironmentCompiler.skyColor(plan), 0x640032,
                "Sky color pages must blend without discarding either page");
        // Here the profile is compiled from the seeded traits directly, without
        // AgeEnvironmentCompiler.apply, since only the body count and color are checked.
        var sky = AgeSkyProfile.compile(plan, traits);
        helper.assertValueEqual(sky.bodies().size(), 1, "The written Age has exactly one sun");
        // The sun's pages give green 120 (0x78) and blue 70 (0x46), so the expected body color is
        // 0x007846 with red left at zero.
        helper.assertValueEqual(sky.bodies().getFirst().color(), 0x7846,
                "Celestial colors must blend for the following body");

        // Record equality compares style, sky color and the full body list, so any blended channel
        // lost during save/load fails this check.
        helper.assertValueEqual(
                AgeSkyProfile.compile(AgeGenerationPlan.load(plan.save()), traits), sky,
                "Blended colors must survive the saved writing plan");
        // A profile built directly with an empty body list must still report itself as custom, so
        // an authored sky does not depend on having a sun or moon.
        var bodyless = new AgeSkyProfile(AgeSkyProfile.Style.OVERWORLD, 0x640032, List.of());
        helper.assertTrue(bodyless.custom() && bodyless.bodies().isEmpty(),
                "An Age can have an authored sky without any celestial bodies");
        helper.succeed();
    }

    /**
     * Checks the additive color rules: numbered channels, White adding to every channel, Black
     * subtracting from every channel, and seeded digits for unnumbered colors.
     */
    @GameTest(template = "empty")
    public static void colorNumbersUseDniDigitsAndMissingChannelsRemainZero(GameTestHelper helper) {
        // Worked example: 12 red gives 120,0,0; 5 white adds 50 to each channel, giving 170,50,50;
        // 3 black subtracts 30 from each, giving 140,20,20.
        var writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("number/12"), page("color/red"), page("number/5"),
                page("color/white"), page("number/3"), page("color/black"), page("sky/overworld")));
        var plan = AgeGenerationPlan.compile(
                writing, 49L, AgeGenerationProfiles.STANDARD, AgeTraits.select(49L), helper.getLevel().registryAccess());

        // 140, 20 and 20 in hex are 0x8C, 0x14 and 0x14, matching the expected 0x8C1414.
        helper.assertValueEqual(AgeEnvironmentCompiler.skyColor(plan), 0x8C1414,
                "White adds and Black subtracts from every channel; missing green and blue start at zero");
        helper.assertValueEqual(AgeEnvironmentCompiler.skyColor(AgeGenerationPlan.load(plan.save())), 0x8C1414,
                "D'ni color multipliers must remain frozen in a saved Age plan");

        // A color page with no number before it gets a seeded digit; seed 50 keeps that digit
        // fixed for the reload comparison below.
        var random = AgeGenerationPlan.compile(
                new OrderedWriting(List.of(WritingEntry.linkPanel(), page("color/green"), page("sky/overworld"))),
                50L, AgeGenerationProfiles.STANDARD, AgeTraits.select(50L), helper.getLevel().registryAccess());
        int randomColor = AgeEnvironmentCompiler.skyColor(random);
        // The mask 0xFF00FF checks that red and blue stay zero; green must be at most 240 and a
        // multiple of ten, i.e. one digit from 0 to 24 times ten.
        helper.assertTrue((randomColor & 0xFF00FF) == 0
                        && ((randomColor >> 8) & 0xFF) <= 240
                        && ((randomColor >> 8) & 0xFF) % 10 == 0,
                "An unnumbered color gets one seeded base-25 digit and leaves omitted channels at zero");
        // Reloading must reproduce the same seeded digit, so the digit is either stored in the
        // plan or derived again from the saved seed.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.skyColor(AgeGenerationPlan.load(random.save())), randomColor,
                "A random color digit must not change when an Age is reloaded");
        helper.succeed();
    }

    /**
     * Checks that a number page directly before a period, angle or phase page overrides that
     * page's fixed value, and that gaps between them count as misplaced writing.
     */
    @GameTest(template = "empty")
    public static void numberPagesSetAdjacentCelestialModifiers(GameTestHelper helper) {
        // The sun takes period from 1, angle from 7 and phase from 12; the moon takes angle from
        // 24, phase from 0 and period from 0.
        var word = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), page("sky/overworld"),
                page("number/1"), page("period/double"), page("number/7"), page("angle/east"),
                page("number/12"), page("phase/rising"), page("celestial/sun"),
                page("number/24"), page("angle/west"), page("number/0"), page("phase/setting"),
                page("number/0"), page("period/full"), page("celestial/moon")));
        // Zero instability means the grammar consumed every number by its adjacent modifier and
        // every modifier by the following celestial page.
        helper.assertValueEqual(WritingGrammar.parse(word).writingInstability(), 0,
                "Adjacent number and celestial modifier pages must not count as misplaced writing");

        var traits = AgeTraits.select(94L);
        var plan = AgeGenerationPlan.compile(
                word, 94L, AgeGenerationProfiles.STANDARD, traits, helper.getLevel().registryAccess());
        // The sky profile is compiled against the effective traits from apply, so the written
        // values, not the seeded ones, drive the bodies.
        var effective = AgeEnvironmentCompiler.apply(plan, traits);
        var sky = AgeSkyProfile.compile(plan, effective);

        // One digit at 0.08 per digit gives a period of 0.08, replacing the fixed value from
        // period/double.
        helper.assertValueEqual(sky.bodies().getFirst().period(), 0.08D,
                "A number overrides a fixed Length page at 0.08 per digit, even below the random minimum");
        // Seven digits at 15 degrees each give an angle of 105 degrees.
        helper.assertValueEqual(sky.bodies().getFirst().angle(), 105.0F,
                "A number overrides a fixed Angle page at 15 degrees per digit");
        // Twelve digits at 15 degrees give 180 degrees, stored as 0.5 of a full turn.
        helper.assertValueEqual(sky.bodies().getFirst().phase(), 0.5F,
                "A number overrides a fixed Phase page at 15 degrees per digit");
        // Twenty-four digits at 15 degrees give 360 degrees, which wraps to 0.
        helper.assertValueEqual(sky.bodies().getLast().angle(), 0.0F,
                "Digit 24 wraps a full 360-degree rotation to zero");
        helper.assertValueEqual(sky.bodies().getLast().phase(), 0.0F,
                "Digit zero is a valid phase override");
        // The moon's number 0 before period/full makes a zero period, and because the moon is the
        // last celestial written, its period becomes the world clock's.
        helper.assertValueEqual(effective.celestialPeriod(), 0.0D,
                "The final authored celestial controls the world clock");
        helper.assertValueEqual(
                AgeSkyProfile.compile(AgeGenerationPlan.load(plan.save()), effective), sky,
                "Numbered celestial values must survive a plan save/load round trip");

        // A separate writing tests Normal Time: number 6 before angle/north should still force the
        // custom renderer.
        var normalTime = AgeGenerationPlan.compile(new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("number/6"), page("angle/north"), page("celestial/normal_time"))),
                95L, AgeGenerationProfiles.STANDARD, AgeTraits.select(95L), helper.getLevel().registryAccess());
        helper.assertValueEqual(
                AgeEnvironmentCompiler.skyEffects(normalTime, BuiltinDimensionTypes.OVERWORLD_EFFECTS),
                AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS,
                "An authored angle on Normal Time must select the custom celestial renderer");
        var normalSky = AgeSkyProfile.compile(
                normalTime, AgeEnvironmentCompiler.apply(normalTime, AgeTraits.select(95L)));
        // Six digits at 15 degrees give 90 degrees for the Normal Time sun.
        helper.assertValueEqual(normalSky.bodies().getFirst().angle(), 90.0F,
                "The custom Normal Time sun must honor its numbered angle");
        // With no color page, the custom sun falls back to white 0xFFFFFF rather than zero, which
        // would render it invisible.
        helper.assertValueEqual(normalSky.bodies().getFirst().color(), 0xFFFFFF,
                "Uncolored custom celestial bodies must remain visible");

        // The direction page sits between number 7 and angle/east, so the number cannot reach the
        // angle and is left unconsumed.
        var aboveAngle = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("number/7"), page("direction/clockwise"), page("angle/east"),
                page("celestial/sun")));
        // The single unconsumed number is expected to add exactly 100 instability.
        helper.assertValueEqual(WritingGrammar.parse(aboveAngle).writingInstability(), 100,
                "A number does not reach past an intervening page");
        helper.succeed();
    }

    /**
     * Checks eclipse strength and skylight dimming using hand-built bodies, without compiling any
     * writing.
     */
    @GameTest(template = "empty")
    public static void alignedMoonEclipsesSunAndDimsLight(GameTestHelper helper) {
        // Both bodies share the same constructor values except kind and color, so at time 0 they
        // occupy the same spot in the sky.
        var sun = new AgeSkyProfile.Body(AgeSkyProfile.Kind.SUN, 0xCC8844, 1.0F, 0.0F, 1.0D, 0.0F, true);
        var moon = new AgeSkyProfile.Body(AgeSkyProfile.Kind.MOON, 0xFFFFFF, 1.0F, 0.0F, 1.0D, 0.0F, true);
        var clear = new AgeSkyProfile(AgeSkyProfile.Style.OVERWORLD, 0x6688AA, List.of(sun));
        var eclipsed = new AgeSkyProfile(AgeSkyProfile.Style.OVERWORLD, 0x6688AA, List.of(sun, moon));

        // Identical placement at time 0 must give the maximum eclipse value of 1.0.
        helper.assertValueEqual(eclipsed.eclipseAt(0.0D), 1.0F,
                "Centered sun and moon must produce a full eclipse");
        // Comparing against a profile with only the sun isolates the moon's effect on lightAt, the
        // value used for world skylight.
        helper.assertTrue(eclipsed.lightAt(0.0D) < clear.lightAt(0.0D),
                "An eclipse must dim world skylight, not just the rendered sprites");

        // This moon differs from the aligned one only in the sixth constructor argument, 0.5
        // instead of 0.0, which the assertion message describes as the far side of the sky.
        var offset = new AgeSkyProfile(AgeSkyProfile.Style.OVERWORLD, 0x6688AA,
                List.of(sun, new AgeSkyProfile.Body(AgeSkyProfile.Kind.MOON, 0xFFFFFF,
                        1.0F, 0.0F, 1.0D, 0.5F, true)));
        helper.assertValueEqual(offset.eclipseAt(0.0D), 0.0F,
                "A moon on the far side of the sky must not eclipse the sun");

        // A small offset of 0.04 is expected to let the glows overlap while the opaque discs stay
        // apart, so eclipseAt must still report 0.
        var glowOnlyOverlap = new AgeSkyProfile(AgeSkyProfile.Style.OVERWORLD, 0x6688AA,
                List.of(sun, new AgeSkyProfile.Body(AgeSkyProfile.Kind.MOON, 0xFFFFFF,
                        1.0F, 0.0F, 1.0D, 0.04F, true)));
        helper.assertValueEqual(glowOnlyOverlap.eclipseAt(0.0D), 0.0F,
                "Overlapping glows must not count as an eclipse before the opaque discs touch");
        helper.succeed();
    }

    /**
     * Checks that random skies are reproducible from the seed and within body limits, and that
     * authored bodies keep their own angle and direction.
     */
    @GameTest(template = "empty")
    public static void randomAndAuthoredCelestialsKeepIndependentOrbits(GameTestHelper helper) {
        var traits = AgeTraits.select(12345L);
        var random = AgeSkyProfile.random(12345L, traits);
        helper.assertValueEqual(random, AgeSkyProfile.random(12345L, traits),
                "A random Age must recreate the same sky from its saved seed");
        // At most ten suns and ten moons are allowed; this upper bound is the only limit the test
        // enforces on the random profile.
        helper.assertTrue(
                random.bodies().stream().filter(body -> body.kind() == AgeSkyProfile.Kind.SUN).count() <= 10
                        && random.bodies().stream().filter(body -> body.kind() == AgeSkyProfile.Kind.MOON).count() <= 10,
                "Random Ages must obey the same celestial limits as authored Ages");

        // Number 24 sits directly before color/red, so it feeds the color; angle/east has no
        // adjacent number and keeps its fixed 90 degrees.
        var authored = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), page("sky/end"),
                page("angle/east"), page("direction/counterclockwise"), page("number/24"), page("color/red"), page("size/large"), page("period/half"), page("celestial/sun"),
                page("direction/clockwise"), page("celestial/moon")));
        var plan = AgeGenerationPlan.compile(
                authored, 12345L, AgeGenerationProfiles.STANDARD, traits, helper.getLevel().registryAccess());
        var sky = AgeSkyProfile.compile(plan, AgeEnvironmentCompiler.apply(plan, traits));
        helper.assertValueEqual(sky.bodies().size(), 2, "Both written celestial bodies must be retained");
        helper.assertValueEqual(sky.bodies().getFirst().angle(), 90.0F,
                "The first body's compass angle must be independent");
        // Each body reads the direction page written before it: counterclockwise for the sun,
        // clockwise for the moon.
        helper.assertFalse(sky.bodies().getFirst().clockwise(),
                "The first body should move counterclockwise");
        helper.assertTrue(sky.bodies().getLast().clockwise(),
                "The second body should move clockwise");
        helper.assertValueEqual(
                AgeSkyProfile.compile(AgeGenerationPlan.load(plan.save()), traits), sky,
                "Body angle and direction must survive Age-plan serialization");
        helper.succeed();
    }

    /**
     * Checks that written lighting, weather, sky and time pages override seeded traits, persist
     * with the Age definition, and take effect in the loaded dimension.
     */
    @GameTest(template = "empty")
    public static void writtenEnvironmentPersistsAndPageFreeAgesStaySeeded(GameTestHelper helper) {
        var writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), page("weather/off"), page("lighting/dark"),
                page("sky/end"), page("period/zero"), page("phase/rising"), page("celestial/normal_time")));
        var seeded = AgeTraits.select(42L);
        var plan = AgeGenerationPlan.compile(
                writing, 42L, AgeGenerationProfiles.STANDARD, seeded, helper.getLevel().registryAccess());
        // apply merges the written plan into the seeded traits; the assertions below compare its
        // result against the seed-42 defaults.
        var effective = AgeEnvironmentCompiler.apply(plan, seeded);

        helper.assertValueEqual(effective.lighting(), AgeTraits.Lighting.DARK,
                "Written Dark Lighting must override the seeded lighting");
        helper.assertValueEqual(effective.weather(), AgeTraits.Weather.OFF,
                "Written No Weather must override the seeded weather");
        helper.assertTrue(effective.hasStoppedCelestialCycle(),
                "A written Zero Length page must stop the celestial cycle");
        // Rising is stored as 0.25 of a full cycle.
        helper.assertValueEqual(effective.celestialPhase(), 0.25F,
                "Written Rising phase must be stored as a quarter turn");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.skyEffects(plan, BuiltinDimensionTypes.OVERWORLD_EFFECTS),
                BuiltinDimensionTypes.END_EFFECTS,
                "Written End Sky must select the End sky effects");
        // previewSkyColor ignores the Overworld biome tint for End and Nether effects and returns
        // a fixed color for each, while Overworld effects pass the supplied tint through.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.previewSkyColor(BuiltinDimensionTypes.END_EFFECTS, 0xFF77AAFF),
                0xFF211835,
                "End sky preview must not retain an Overworld biome's blue tint");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.previewSkyColor(BuiltinDimensionTypes.NETHER_EFFECTS, 0xFF77AAFF),
                0xFF6B2725,
                "Nether sky preview must use its red tint");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.previewSkyColor(BuiltinDimensionTypes.OVERWORLD_EFFECTS, 0xFF77AAFF),
                0xFF77AAFF,
                "Overworld sky preview must retain the destination biome tint");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.apply(AgeGenerationPlan.load(plan.save()), seeded), effective,
                "Written environment values must survive a plan save/load round trip");
        // A null plan must return the seeded traits unchanged, which is the path for Ages created
        // without writing.
        helper.assertValueEqual(
                AgeEnvironmentCompiler.apply(null, seeded), seeded,
                "Page-free Ages must retain their seeded environment without recompilation");

        var player = helper.makeMockServerPlayerInLevel();
        var reference = new AgeReference(UUID.randomUUID(), "Written Environment");
        // resolve registers the Age in the level's saved data and returns its target; orElseThrow
        // fails the test if resolution produced nothing.
        var target = AgeDimensionService.resolve(player, reference, writing).orElseThrow();
        var definition = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
        // The stored traits must equal a fresh apply over the stored plan and seed, so the
        // persisted environment cannot drift from what recompiling would produce.
        helper.assertValueEqual(definition.traits(),
                AgeEnvironmentCompiler.apply(definition.plan(), AgeTraits.select(definition.seed())),
                "The effective authored environment must persist with the Age definition");

        // Wait a tick so the Age dimension is loaded before inspecting it
        helper.runAfterDelay(1L, () -> {
            // getLevel returns null for a dimension that is not loaded, which the next assertion
            // reports as a test failure.
            var world = helper.getLevel().getServer().getLevel(target.location().dimension());
            helper.assertTrue(world != null, "Written environment Age must load");
            helper.assertFalse(world.dimensionType().hasSkyLight(), "Dark Lighting must remove skylight");
            helper.assertValueEqual(world.dimensionType().effectsLocation(), BuiltinDimensionTypes.END_EFFECTS,
                    "The runtime Age must render the written End sky");
            // The stopped clock advances by Float.MIN_VALUE per tick instead of zero.
            helper.assertValueEqual(world.getDayTimePerTick(), Float.MIN_VALUE,
                    "Zero Length must use the non-bouncing stopped clock");
            // Vanilla days are 24000 ticks and time 0 is sunrise, so the Rising phase must leave
            // the day time within the first five ticks of a day.
            helper.assertTrue(Math.floorMod(world.getDayTime(), 24000L) < 5L,
                    "Legacy Rising phase must begin at vanilla sunrise");
            // Rain and thunder are forced on for 6000 ticks with no clear time, so the check two
            // ticks later shows that No Weather actively clears weather rather than merely never
            // starting it.
            world.setWeatherParameters(0, 6_000, true, true);
            helper.runAfterDelay(2L, () -> {
                helper.assertFalse(world.isRaining() || world.isThundering(),
                        "Written No Weather must clear rain and thunder in this Age");
                helper.succeed();
            });
        });
    }

    /**
     * Checks that celestial modifiers apply only to a celestial page written after them, and that
     * version-3 plans keep their earlier behavior.
     */
    @GameTest(template = "empty")
    public static void celestialModifiersFollowWrittenOrder(GameTestHelper helper) {
        var seeded = AgeTraits.select(42L);
        var consumed = new OrderedWriting(List.of(WritingEntry.linkPanel(),
                page("period/half"), page("period/double"), page("phase/rising"), page("celestial/normal_time")));
        var consumedPlan = AgeGenerationPlan.compile(
                consumed, 42L, AgeGenerationProfiles.STANDARD, seeded, helper.getLevel().registryAccess());
        var consumedTraits = AgeEnvironmentCompiler.apply(consumedPlan, seeded);
        // period/half followed by period/double is expected to combine to 1.25 before Normal Time
        // consumes both.
        helper.assertValueEqual(consumedTraits.celestialPeriod(), 1.25D,
                "Repeated period pages must combine before Normal Time consumes them");
        helper.assertValueEqual(consumedTraits.celestialPhase(), 0.25F,
                "A preceding phase page must be consumed by Normal Time");
        helper.assertValueEqual(consumedPlan.writingInstability(), 0,
                "Consumed modifiers must not be charged as dangling");

        // Here the period and phase pages come after Normal Time, so nothing consumes them and
        // they must leave the sun at its defaults.
        var dangling = new OrderedWriting(List.of(WritingEntry.linkPanel(),
                page("celestial/normal_time"), page("period/zero"), page("phase/rising")));
        var danglingPlan = AgeGenerationPlan.compile(
                dangling, 42L, AgeGenerationProfiles.STANDARD, seeded, helper.getLevel().registryAccess());
        var danglingTraits = AgeEnvironmentCompiler.apply(danglingPlan, seeded);
        // The period stays at 1.0; period/zero would otherwise stop the cycle, as it does in the
        // persistence test.
        helper.assertValueEqual(danglingTraits.celestialPeriod(), 1.0D,
                "A period after Normal Time must not change the already-written sun");
        helper.assertValueEqual(danglingTraits.celestialPhase(), seeded.celestialPhase(),
                "A phase after Normal Time must not change the already-written sun");
        helper.assertFalse(AgeEnvironmentCompiler.hasWrittenPhase(danglingPlan),
                "An unconsumed phase page must not set the Age's start time");
        // Two unconsumed modifier kinds, period and phase, at 100 each give 200.
        helper.assertValueEqual(danglingPlan.writingInstability(), 200,
                "Each unconsumed modifier kind must contribute Legacy's +100");
        helper.assertValueEqual(
                AgeEnvironmentCompiler.apply(AgeGenerationPlan.load(danglingPlan.save()), seeded),
                danglingTraits,
                "Ordered modifier behavior must survive reload");

        // Same plan contents tagged with format version 3
        var previous = new AgeGenerationPlan(
                3,
                danglingPlan.ageSeed(),
                danglingPlan.writing(),
                danglingPlan.symbols(),
                danglingPlan.runtimeProfile(),
                danglingPlan.biomeSelection(),
                danglingPlan.activeSymbolIndices(),
                danglingPlan.writingInstability());
        // The plan built with format version 3 holds the same writing, symbols and indices as the
        // dangling plan; under version 3 the trailing period/zero still stops the cycle.
        helper.assertTrue(
                AgeEnvironmentCompiler.apply(previous, seeded).hasStoppedCelestialCycle(),
                "An existing version-3 Age must retain its earlier stage-sorted time behavior");
        // For version-3 plans, AgeInstability is expected to report a legacy_writing entry in its
        // breakdown instead of recomputing the cost with the version-4 grammar.
        helper.assertTrue(
                AgeInstability.compute(previous, seeded, helper.getLevel().registryAccess())
                        .breakdown().stream()
                        .anyMatch(entry -> entry.reason().equals("legacy_writing")),
                "Version-3 writing cost must not be revalidated under version-4 grammar");
        helper.succeed();
    }

    /**
     * Wraps a rivencraft symbol path as a single writing entry; every page in these tests is built
     * through this helper, so all use the same namespace.
     */
    private static WritingEntry page(String path) {
        return WritingEntry.symbol(new SymbolReference(ResourceLocation.fromNamespaceAndPath(
                "rivencraft", path)));
    }
}
