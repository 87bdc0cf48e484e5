/*
 * Runs one game test against `WritingGrammar.parse` and `AgeGenerationPlan`, using a resolver that
 * looks up test-only symbol definitions first and falls back to `SymbolCatalog`. The cases fall
 * into three groups. Writing that keeps the random Age path: empty, or only a Link Panel. Defects
 * that still allow creation but add instability, checked with `assertPenalty`. Errors that block
 * creation, checked with `assertCode`. It also compiles a plan from deliberately misordered
 * writing and saves and reloads it, checking that instability and the effective symbol order
 * survive. The `parse` helper wraps its entries in an `OrderedWriting` before each call.
 */
package net.priredor.rivencraft.gametest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolDefinition;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_grammar")
@PrefixGameTestTemplate(false)
public final class WritingGrammarGameTests {
    private WritingGrammarGameTests() {
    }

    @GameTest(template = "empty")
    public static void orderedGrammarAcceptsPartialWritingAndDiagnosesInvalidSequences(GameTestHelper helper) {
        // The `rivencraft:` references are not in the local map, so they resolve only through
        // `SymbolCatalog`. The `test:` references resolve only through the map below.
        SymbolReference terrain = ref("rivencraft:terrain/standard");
        SymbolReference nativeBiomes = ref("rivencraft:biome/native");
        SymbolReference weather = ref("rivencraft:weather/normal");
        SymbolReference lighting = ref("rivencraft:lighting/normal");
        SymbolReference celestial = ref("rivencraft:celestial/normal_time");
        SymbolReference caves = ref("rivencraft:feature/caves");
        SymbolReference plains = ref("test:biome/plains");
        SymbolReference forest = ref("test:biome/forest");
        SymbolReference single = ref("test:controller/single");
        SymbolReference alternateTerrain = ref("test:terrain/alternate");
        SymbolReference periodHalf = ref("test:period/half");
        SymbolReference periodFull = ref("test:period/full");
        // This reference gets a definition with `Optional.empty()` semantics, which the test
        // expects to be reported as `UNSUPPORTED`.
        SymbolReference displayOnly = ref("test:display_only");
        // `Map.of` rejects duplicate keys, so each test reference must be distinct. Seven pairs
        // are used, within the ten that this overload of `Map.of` accepts.
        Map<SymbolReference, SymbolDefinition> definitions = Map.of(
                plains, definition(SymbolSemantics.Role.BIOME, new SymbolSemantics.ResourceValue(
                        ResourceLocation.parse("minecraft:plains"))),
                forest, definition(SymbolSemantics.Role.BIOME, new SymbolSemantics.ResourceValue(
                        ResourceLocation.parse("minecraft:forest"))),
                single, definition(SymbolSemantics.Role.BIOME_CONTROLLER, new SymbolSemantics.ChoiceValue("single")),
                alternateTerrain, definition(SymbolSemantics.Role.TERRAIN, new SymbolSemantics.ResourceValue(
                        ResourceLocation.parse("test:alternate"))),
                periodHalf, definition(SymbolSemantics.Role.PERIOD_MODIFIER,
                        new SymbolSemantics.NumberValue(0.5D)),
                periodFull, definition(SymbolSemantics.Role.PERIOD_MODIFIER,
                        new SymbolSemantics.NumberValue(1.0D)),
                displayOnly, new SymbolDefinition(1, "symbol.test", "symbol.test.description",
                        ResourceLocation.parse("test:display"), Optional.empty(), ""));
        // The local map wins over the catalog. A reference known to neither, such as
        // `test:missing`, resolves to empty.
        Function<SymbolReference, Optional<SymbolDefinition>> resolver =
                reference -> Optional.ofNullable(definitions.get(reference))
                        .or(() -> SymbolCatalog.find(reference));

        // A lone Link Panel and a book with no pages both count as page-free and keep the random
        // Age path.
        helper.assertTrue(parse(resolver, WritingEntry.linkPanel()).randomFallback(),
                "Link-Panel-only writing must retain the random Age path");
        helper.assertTrue(WritingGrammar.parse(OrderedWriting.EMPTY, resolver).randomFallback(),
                "Old page-free books must retain the random Age path");
        // Link Panel plus terrain only: creation must still be allowed, but with an `INCOMPLETE`
        // diagnostic and no random fallback.
        OrderedWriting partial = writing(WritingEntry.linkPanel(), WritingEntry.symbol(terrain));
        WritingGrammar.Result incomplete = WritingGrammar.parse(partial, resolver);
        helper.assertTrue(incomplete.canCreate() && !incomplete.randomFallback(),
                "Partial authored writing must remain valid, without pretending it is page-free");
        helper.assertTrue(incomplete.diagnostics().stream().anyMatch(diagnostic ->
                        diagnostic.code() == WritingGrammar.Code.INCOMPLETE),
                "Missing branches must be reported for deterministic completion");
        // Checks that parsing left the input list at its two entries, so `parse` must not add
        // completion entries to it.
        helper.assertValueEqual(partial.entries().size(), 2,
                "Parsing must not rewrite saved page order");

        // Nine entries, of which the Link Panel is not a symbol, so eight symbols are expected.
        // Index 1 is `plains` because terrain comes first and the biome must precede the `single`
        // controller.
        WritingGrammar.Result complete = parse(resolver,
                WritingEntry.linkPanel(), WritingEntry.symbol(terrain), WritingEntry.symbol(plains),
                WritingEntry.symbol(single), WritingEntry.symbol(weather), WritingEntry.symbol(lighting),
                WritingEntry.symbol(periodHalf), WritingEntry.symbol(celestial), WritingEntry.symbol(caves));
        helper.assertTrue(complete.canCreate(), "Legacy-ordered categories and prefix modifiers must parse");
        helper.assertValueEqual(complete.symbols().size(), 8,
                "Parsed symbols must preserve every authored page");
        helper.assertValueEqual(complete.symbols().get(1).reference(), plains,
                "A biome page must precede the controller that consumes it");
        // Parses a freshly built but identical writing again and compares whole results with
        // `equals`, so `Result` equality must cover everything that parsing produces.
        helper.assertValueEqual(WritingGrammar.parse(writing(
                WritingEntry.linkPanel(), WritingEntry.symbol(terrain), WritingEntry.symbol(plains),
                WritingEntry.symbol(single), WritingEntry.symbol(weather), WritingEntry.symbol(lighting),
                WritingEntry.symbol(periodHalf), WritingEntry.symbol(celestial), WritingEntry.symbol(caves)), resolver),
                complete, "Identical ordered writing and server definitions must parse deterministically");
        // Two period modifiers before a celestial page combine, and the celestial page consumes
        // them, giving 0 instability.
        WritingGrammar.Result repeatedModifiers = parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(periodHalf), WritingEntry.symbol(periodFull), WritingEntry.symbol(celestial));
        helper.assertTrue(repeatedModifiers.canCreate(), "Repeated period modifiers must remain legal");
        helper.assertValueEqual(repeatedModifiers.writingInstability(), 0,
                "Repeated same-kind modifiers combine before the celestial page consumes them");
        // Without a celestial page the same two modifiers cost 100, not 200, because they combine
        // into one dangling modifier.
        WritingGrammar.Result unconsumed = parse(resolver,
                WritingEntry.linkPanel(), WritingEntry.symbol(periodHalf), WritingEntry.symbol(periodFull));
        helper.assertValueEqual(unconsumed.writingInstability(), 100,
                "Only the final combined modifier dangles when no celestial page follows");

        assertPenalty(helper, parse(resolver, WritingEntry.linkPanel(), WritingEntry.symbol(terrain),
                WritingEntry.symbol(terrain)), WritingGrammar.Code.DUPLICATE);
        // Terrain followed by alternate terrain is a `CONFLICT` penalty. The later page becomes
        // the first active symbol, while the earlier one stays in the writing.
        WritingGrammar.Result replacedTerrain = parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(terrain), WritingEntry.symbol(alternateTerrain));
        assertPenalty(helper, replacedTerrain, WritingGrammar.Code.CONFLICT);
        helper.assertValueEqual(replacedTerrain.activeSymbols().getFirst().reference(), alternateTerrain,
                "The last supported controller must supply the effective terrain");
        // Weather before terrain breaks category order but is still only a penalty.
        assertPenalty(helper, parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(weather), WritingEntry.symbol(terrain)), WritingGrammar.Code.OUT_OF_ORDER);
        // A modifier after the last celestial page has nothing to consume it. It is charged once,
        // at 100, the same as the unconsumed pair above.
        WritingGrammar.Result afterCelestial = parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(celestial), WritingEntry.symbol(periodHalf));
        assertPenalty(helper, afterCelestial, WritingGrammar.Code.DANGLING_MODIFIER);
        helper.assertValueEqual(afterCelestial.writingInstability(), 100,
                "A modifier after the last celestial page must be charged only once");
        // These two cases show that order decides the code: native then plains gives
        // `OUT_OF_ORDER`, while plains then native gives `CONFLICT`.
        assertPenalty(helper, parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(nativeBiomes), WritingEntry.symbol(plains)), WritingGrammar.Code.OUT_OF_ORDER);
        assertPenalty(helper, parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(plains), WritingEntry.symbol(nativeBiomes)), WritingGrammar.Code.CONFLICT);
        // With a `single` controller, two authored biomes conflict, and only one biome symbol may
        // remain active.
        WritingGrammar.Result extraBiomes = parse(resolver, WritingEntry.linkPanel(),
                WritingEntry.symbol(plains), WritingEntry.symbol(forest), WritingEntry.symbol(single));
        assertPenalty(helper, extraBiomes, WritingGrammar.Code.CONFLICT);
        helper.assertValueEqual(extraBiomes.activeSymbols().stream()
                        .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.BIOME)
                        .count(), 1L,
                "Single-biome distribution must consume only one authored biome");
        // Weather before terrain, then a second terrain, combines an ordering defect and an extra
        // controller in one writing.
        OrderedWriting repaired = writing(WritingEntry.linkPanel(), WritingEntry.symbol(weather),
                WritingEntry.symbol(terrain), WritingEntry.symbol(ref("rivencraft:terrain/flat")));
        // Seed 42 is used both for the plan and for trait selection, so the result is repeatable.
        // Registries come from the live test level.
        AgeGenerationPlan plan = AgeGenerationPlan.compile(repaired, 42L, AgeGenerationProfiles.STANDARD,
                AgeTraits.select(42L), helper.getLevel().registryAccess());
        helper.assertValueEqual(plan.authoredTerrain(), ResourceLocation.parse("rivencraft:flat"),
                "The last terrain controller must win without deleting earlier pages");
        // 600 is the combined charge for the two defects, each counted once even though the
        // ordering is repaired and the controller is replaced.
        helper.assertValueEqual(plan.writingInstability(), 600,
                "An extra controller and repaired ordering must be counted once each");
        helper.assertValueEqual(plan.symbols().size(), 3,
                "The saved plan must retain all authored pages, including the extra controller");
        // The plan is reloaded from its own saved form. Both instability and the active symbol
        // indices must match, so loading must not re-derive a different order.
        AgeGenerationPlan loaded = AgeGenerationPlan.load(plan.save());
        helper.assertValueEqual(loaded.writingInstability(), 600,
                "Writing instability must survive a saved-plan round trip");
        helper.assertValueEqual(loaded.activeSymbolIndices(), plan.activeSymbolIndices(),
                "The effective writing order must not reroll on load");
        // Repeated feature pages are neither a `DUPLICATE` error nor merged: both remain as
        // separate symbols.
        WritingGrammar.Result repeatedFeatures = parse(resolver,
                WritingEntry.linkPanel(), WritingEntry.symbol(caves), WritingEntry.symbol(caves));
        helper.assertTrue(repeatedFeatures.canCreate(), "Repeated feature pages must remain authorable");
        helper.assertValueEqual(repeatedFeatures.symbols().size(), 2,
                "Repeated feature pages must remain separate ordered symbols");
        // From here on, each case must block creation and report its code, through `assertCode`.
        assertCode(helper, parse(resolver, WritingEntry.linkPanel(), WritingEntry.symbol(ref("test:missing"))),
                WritingGrammar.Code.UNRESOLVED);
        assertCode(helper, parse(resolver, WritingEntry.linkPanel(), WritingEntry.symbol(displayOnly)),
                WritingGrammar.Code.UNSUPPORTED);
        // Symbol pages with no Link Panel give `MISSING_PANEL`. Two Link Panels give
        // `DUPLICATE_PANEL`.
        assertCode(helper, parse(resolver, WritingEntry.symbol(terrain)), WritingGrammar.Code.MISSING_PANEL);
        assertCode(helper, parse(resolver, WritingEntry.linkPanel(), WritingEntry.linkPanel()),
                WritingGrammar.Code.DUPLICATE_PANEL);
        List<WritingEntry> oversized = new ArrayList<>();
        // The inclusive bound adds 254 Link Panels. The check only requires `TOO_MANY` to be among
        // the diagnostics, so other codes for the repeated panels may appear alongside it.
        for (int index = 0; index <= 253; index++) oversized.add(WritingEntry.linkPanel());
        assertCode(helper, WritingGrammar.parse(new OrderedWriting(oversized), resolver),
                WritingGrammar.Code.TOO_MANY);
        helper.succeed();
    }

    private static SymbolReference ref(String id) {
        return new SymbolReference(ResourceLocation.parse(id));
    }

    private static SymbolDefinition definition(SymbolSemantics.Role role, SymbolSemantics.Value value) {
        // Every test definition shares the same translation keys. Only the role and value in its
        // `SymbolSemantics` tell the definitions apart, and the texture id is derived from the
        // role id.
        return new SymbolDefinition(2, "symbol.test", "symbol.test.description",
                ResourceLocation.parse("test:" + role.id()), Optional.of(new SymbolSemantics(role, value)), "");
    }

    private static OrderedWriting writing(WritingEntry... entries) {
        return new OrderedWriting(List.of(entries));
    }

    private static WritingGrammar.Result parse(
            Function<SymbolReference, Optional<SymbolDefinition>> resolver,
            WritingEntry... entries) {
        return WritingGrammar.parse(writing(entries), resolver);
    }

    /**
     * A hard error needs both checks: creation is blocked, and the specific code appears in the
     * diagnostics. Other diagnostics may be present as well.
     */
    private static void assertCode(GameTestHelper helper, WritingGrammar.Result result, WritingGrammar.Code code) {
        helper.assertFalse(result.canCreate(), "Writing with " + code + " must not create a new Age");
        helper.assertTrue(result.diagnostics().stream().anyMatch(diagnostic -> diagnostic.code() == code),
                "Writing must report " + code + " rather than silently dropping a page");
    }

    /**
     * A penalty must leave creation allowed, add a positive instability, and still name its code.
     * This separates recoverable defects from `assertCode` errors.
     */
    private static void assertPenalty(GameTestHelper helper, WritingGrammar.Result result, WritingGrammar.Code code) {
        helper.assertTrue(result.canCreate(), "Known writing defect " + code + " must not block Age creation");
        helper.assertTrue(result.writingInstability() > 0, "Known writing defect must contribute instability");
        helper.assertTrue(result.diagnostics().stream().anyMatch(diagnostic -> diagnostic.code() == code),
                "Writing must report " + code + " rather than silently dropping a page");
    }
}
