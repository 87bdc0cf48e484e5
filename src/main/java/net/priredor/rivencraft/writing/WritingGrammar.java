/*
 * Checks an ordered writing in one pass and turns it into parsed symbols plus diagnostics. Each
 * symbol page is resolved through a resolver function, and state carried across pages enforces the
 * rules between neighbouring pages: the singular-role map, the pending celestial modifiers, the
 * pending number and block pages, and the highest stage seen so far. After the loop, checks over
 * the whole writing cover the Link Panel, leftover modifiers, biome-controller conflicts and
 * missing categories. Each diagnostic code maps to a severity: fatal codes block creation,
 * instability codes add to a score, and seeded-completion codes report gaps. Result freezes both
 * lists and derives from them the creation checks, the first diagnostic of each severity, the
 * summed instability and the active symbol list.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.priredor.rivencraft.writing.SymbolSemantics.Role;
import net.minecraft.resources.ResourceLocation;

/** Parses an ordered writing into symbols and grammar diagnostics. */
public final class WritingGrammar {
    public static final int MAX_NEW_ENTRIES = 253;
    /**
     * Feature paths that may consume a directly preceding BLOCK page; the check also requires the
     * rivencraft namespace.
     */
    private static final java.util.Set<String> MATERIAL_FEATURES = java.util.Set.of("rocks", "surface_lakes", "deep_lakes",
            "lava_lakes", "floating_islands", "tendrils", "spheres", "spikes", "obelisks");
    /**
     * Weather choice ids that still parse but get UNSUPPORTED_ENVIRONMENT, which has fatal
     * severity.
     */
    private static final java.util.Set<String> UNSUPPORTED_WEATHER = java.util.Set.of("snow", "cloudy", "rain");

    private WritingGrammar() {
    }

    /**
     * Uses the catalog lookup as the resolver; the two-argument form lets callers supply another
     * lookup.
     */
    public static Result parse(OrderedWriting writing) {
        return parse(writing, SymbolCatalog::find);
    }

    public static Result parse(
            OrderedWriting writing,
            Function<SymbolReference, Optional<SymbolDefinition>> resolver) {
        Objects.requireNonNull(writing, "writing");
        Objects.requireNonNull(resolver, "resolver");
        List<ParsedSymbol> symbols = new ArrayList<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // An oversized writing stops here with no symbols and one fatal TOO_MANY, so canCreate and
        // randomFallback are both false.
        if (writing.entries().size() > MAX_NEW_ENTRIES) {
            diagnostics.add(new Diagnostic(Code.TOO_MANY, -1,
                    "At most 253 entries are allowed"));
            return new Result(symbols, diagnostics);
        }
        // An empty writing yields empty lists, which Result.randomFallback reports as true; no
        // MISSING_PANEL is added on this path.
        if (writing.entries().isEmpty()) {
            return new Result(symbols, diagnostics);
        }
        // singular ends up holding the latest page of each singular role; pendingModifiers holds
        // the latest page of each modifier role still waiting for a CELESTIAL page.
        EnumMap<Role, ParsedSymbol> singular = new EnumMap<>(Role.class);
        EnumMap<Role, ParsedSymbol> pendingModifiers = new EnumMap<>(Role.class);
        int panels = 0;
        // Highest stage reached so far by any non-color page, or -1 before any.
        int lastStage = -1;
        int biomeCount = 0;
        ParsedSymbol pendingBlock = null;
        ParsedSymbol pendingNumber = null;
        for (int index = 0; index < writing.entries().size(); index++) {
            WritingEntry entry = writing.entries().get(index);
            // Panels never become symbols. A single panel at index 0 is accepted, a first panel
            // anywhere else gets PANEL_ORDER, and every later panel gets DUPLICATE_PANEL wherever
            // it sits.
            if (entry.kind() == WritingEntry.Kind.LINK_PANEL) {
                if (++panels > 1) {
                    diagnostics.add(new Diagnostic(Code.DUPLICATE_PANEL, index,
                            "Use exactly one Link Panel"));
                } else if (index != 0) {
                    diagnostics.add(new Diagnostic(Code.PANEL_ORDER, index,
                            "Move the Link Panel to the first position"));
                }
                continue;
            }
            SymbolReference reference = entry.symbol().orElseThrow();
            Optional<SymbolDefinition> definition = resolver.apply(reference);
            // Unresolved and schema-less pages are skipped before any pending state is touched, so
            // they neither consume nor interrupt a pending number or block.
            if (definition.isEmpty()) {
                diagnostics.add(new Diagnostic(Code.UNRESOLVED, index,
                        "Restore the data pack for " + reference.id() + " or remove this page"));
                continue;
            }
            Optional<SymbolSemantics> semantics = definition.orElseThrow().semantics();
            if (semantics.isEmpty()) {
                diagnostics.add(new Diagnostic(Code.UNSUPPORTED, index,
                        "Update " + reference.id() + " to semantic schema v2 or remove this page"));
                continue;
            }
            Role role = semantics.orElseThrow().role();
            // The symbol is recorded before the duplicate and order checks, so pages later flagged
            // DUPLICATE, CONFLICT or OUT_OF_ORDER still appear in Result.symbols.
            ParsedSymbol parsed = new ParsedSymbol(index, reference, semantics.orElseThrow());
            symbols.add(parsed);

            // A pending number must be consumed by the very next parsed page. COLOR_NUMBER then
            // TERRAIN flags the number page; COLOR_NUMBER then COLOR clears it silently below.
            if (pendingNumber != null && !numberTarget(role) && role != Role.COLOR_NUMBER) {
                diagnostics.add(new Diagnostic(Code.MISPLACED_MODIFIER, pendingNumber.index(),
                        "A number page must be immediately followed by a color or celestial modifier page"));
                pendingNumber = null;
            }
            if (role == Role.COLOR_NUMBER) {
                // With two numbers in a row, the first is flagged and the second becomes the new
                // pending number.
                if (pendingNumber != null) {
                    diagnostics.add(new Diagnostic(Code.MISPLACED_MODIFIER, pendingNumber.index(),
                            "A number page must be immediately followed by a color or celestial modifier page"));
                }
                pendingNumber = parsed;
            } else if (numberTarget(role)) {
                pendingNumber = null;
            }

            // A repeated modifier role silently replaces the earlier page. Only a CELESTIAL page
            // clears the pending set; other roles leave it untouched.
            if (modifier(role)) {
                pendingModifiers.put(role, parsed);
            } else if (role == Role.CELESTIAL) {
                pendingModifiers.clear();
            }

            // A BLOCK page applies only to the next parsed page. BLOCK then rivencraft:spikes
            // passes, while BLOCK then any other namespace or path is flagged at the block's
            // index.
            if (pendingBlock != null && role != Role.FEATURE) {
                pendingBlock = null;
            }
            if (role == Role.BLOCK) {
                pendingBlock = parsed;
            } else if (role == Role.FEATURE && pendingBlock != null) {
                // Assumes FEATURE semantics carry a ResourceValue; any other value type makes this
                // cast throw ClassCastException.
                ResourceLocation feature = ((SymbolSemantics.ResourceValue) parsed.semantics().value()).id();
                if (!MATERIAL_FEATURES.contains(feature.getPath())
                        || !feature.getNamespace().equals("rivencraft")) {
                    diagnostics.add(new Diagnostic(Code.UNSUPPORTED_FEATURE, pendingBlock.index(),
                            "This feature cannot consume a material page"));
                }
                pendingBlock = null;
            }

            // Only ChoiceValue weather values are checked, and the diagnostic points at the
            // weather page itself.
            if (role == Role.WEATHER && parsed.semantics().value()
                    instanceof SymbolSemantics.ChoiceValue choice
                    && UNSUPPORTED_WEATHER.contains(choice.id())) {
                diagnostics.add(new Diagnostic(Code.UNSUPPORTED_ENVIRONMENT, index,
                        "This environment effect needs renderer or precipitation support"));
            }

            if (singular(role)) {
                // put replaces the stored page and returns the one it displaced, so each repeat is
                // compared with the page just before it. With WEATHER at indices 2 and 5, the
                // message cites position 3. Equal values give DUPLICATE, otherwise CONFLICT. The
                // continue skips biome counting and the stage check.
                ParsedSymbol previous = singular.put(role, parsed);
                if (previous != null) {
                    Code code = previous.semantics().value().equals(parsed.semantics().value())
                            ? Code.DUPLICATE
                            : Code.CONFLICT;
                    diagnostics.add(new Diagnostic(code, index,
                            "Remove this " + role.id() + " page; position "
                                    + (previous.index() + 1) + " already supplies that category"));
                    continue;
                }
            }
            // BIOME is not singular, so every BIOME page counts, including ones that are then
            // flagged OUT_OF_ORDER.
            if (role == Role.BIOME) {
                biomeCount++;
            }
            // A page below the highest stage seen is flagged and does not raise lastStage. For
            // example, LIGHTING (5) followed by WEATHER (3) flags WEATHER. Modifiers skip the
            // check but still raise lastStage to 7, so a SKY page after a modifier is flagged.
            // COLOR and COLOR_NUMBER neither get checked nor move lastStage.
            int stage = stage(role);
            if (stage < lastStage && !modifier(role)
                    && role != Role.COLOR && role != Role.COLOR_NUMBER) {
                diagnostics.add(new Diagnostic(Code.OUT_OF_ORDER, index,
                        "Move this " + role.id() + " page before later grammar categories"));
                continue;
            }
            if (role != Role.COLOR && role != Role.COLOR_NUMBER) {
                lastStage = Math.max(lastStage, stage);
            }
        }
        if (pendingNumber != null) {
            diagnostics.add(new Diagnostic(Code.DANGLING_MODIFIER, pendingNumber.index(),
                    "A number page must be followed by a color or celestial modifier page"));
        }
        if (panels == 0) {
            // Index -1 marks a diagnostic about the whole writing rather than one entry.
            diagnostics.add(new Diagnostic(Code.MISSING_PANEL, -1, "Add a Link Panel as the first page"));
        }
        // EnumMap iterates in Role declaration order, so dangling modifiers are reported in that
        // order, not in page order.
        for (ParsedSymbol dangling : pendingModifiers.values()) {
            diagnostics.add(new Diagnostic(Code.DANGLING_MODIFIER, dangling.index(),
                    "This " + dangling.semantics().role().id()
                            + " page has no later celestial page to consume it"));
        }
        // When no page parsed, for example a lone panel, the completeness checks are skipped, so
        // no INCOMPLETE diagnostics appear.
        if (symbols.isEmpty()) {
            return new Result(symbols, diagnostics);
        }
        // The controller is the latest BIOME_CONTROLLER page, the same one activeSymbols keeps.
        // "native" with any biome, or "single" with two or more, adds CONFLICT at the controller's
        // index.
        ParsedSymbol controller = singular.get(Role.BIOME_CONTROLLER);
        if (controller != null && controller.semantics().value()
                instanceof SymbolSemantics.ChoiceValue biomeChoice
                && biomeChoice.id().equals("native") && biomeCount > 0) {
            diagnostics.add(new Diagnostic(Code.CONFLICT, controller.index(),
                    "Native biome distribution cannot use authored biome pages"));
        } else if (controller != null && controller.semantics().value()
                instanceof SymbolSemantics.ChoiceValue singleChoice
                && singleChoice.id().equals("single") && biomeCount > 1) {
            diagnostics.add(new Diagnostic(Code.CONFLICT, controller.index(),
                    "Single-biome distribution accepts only one authored biome page"));
        }

        for (Role required : List.of(Role.TERRAIN, Role.BIOME_CONTROLLER, Role.WEATHER,
                Role.LIGHTING, Role.CELESTIAL)) {
            // CELESTIAL is not singular, so its presence is found by scanning symbols; the other
            // required roles are looked up in the map. SEASON and SKY are not required.
            boolean present = required == Role.CELESTIAL
                    ? symbols.stream().anyMatch(symbol -> symbol.semantics().role() == Role.CELESTIAL)
                    : singular.containsKey(required);
            if (!present) {
                diagnostics.add(new Diagnostic(Code.INCOMPLETE, -1,
                        "The Age compiler will fill the missing " + required.id() + " branch from the Age seed"));
            }
        }
        if (controller != null && controller.semantics().value()
                instanceof SymbolSemantics.ChoiceValue controllerChoice) {
            // Minimum number of biome pages for each controller choice; unknown ids fall back to
            // 2. For example, "tiled" with one biome page reports 1 missing page, while "native"
            // never reports any.
            int minimum = switch (controllerChoice.id()) {
                case "single" -> 1;
                case "native" -> 0;
                case "tiled", "grid" -> 2;
                default -> 2;
            };
            if (biomeCount < minimum) {
                diagnostics.add(new Diagnostic(Code.INCOMPLETE, -1,
                        "The Age compiler will fill " + (minimum - biomeCount) + " missing biome page(s)"));
            }
        }
        return new Result(symbols, diagnostics);
    }

    /**
     * Roles that count at most once per writing: repeats are flagged while parsing, and
     * activeSymbols keeps only the last page of each.
     */
    private static boolean singular(Role role) {
        return switch (role) {
            case TERRAIN, BIOME_CONTROLLER, WEATHER, SEASON, LIGHTING,
                    SKY -> true;
            default -> false;
        };
    }

    /**
     * Celestial modifiers that wait for a later CELESTIAL page and are exempt from the order
     * check. CELESTIAL_COLOR and DIRECTION_MODIFIER are modifiers but cannot consume a number.
     */
    private static boolean modifier(Role role) {
        return role == Role.PERIOD_MODIFIER || role == Role.ANGLE_MODIFIER
                || role == Role.PHASE_MODIFIER || role == Role.SIZE_MODIFIER
                || role == Role.CELESTIAL_COLOR || role == Role.DIRECTION_MODIFIER;
    }

    /**
     * Roles that consume a directly preceding COLOR_NUMBER page.
     */
    private static boolean numberTarget(Role role) {
        return role == Role.COLOR || role == Role.PERIOD_MODIFIER
                || role == Role.ANGLE_MODIFIER || role == Role.PHASE_MODIFIER
                || role == Role.SIZE_MODIFIER;
    }

    /**
     * Grammar order used both to detect OUT_OF_ORDER pages and to sort activeSymbols. With no
     * default, the switch must name every Role constant, so adding a constant requires a case
     * here.
     */
    private static int stage(Role role) {
        return switch (role) {
            case TERRAIN -> 0;
            case BIOME -> 1;
            case BIOME_CONTROLLER -> 2;
            case WEATHER -> 3;
            case SEASON -> 4;
            case LIGHTING -> 5;
            case SKY, COLOR, COLOR_NUMBER, SKY_COLOR -> 6;
            case PERIOD_MODIFIER, ANGLE_MODIFIER, PHASE_MODIFIER, CELESTIAL_COLOR,
                    SIZE_MODIFIER, DIRECTION_MODIFIER -> 7;
            case CELESTIAL -> 8;
            case BLOCK, FEATURE, ENVIRONMENT, CORRUPTED -> 9;
        };
    }

    public enum Severity { FATAL, SEEDED_COMPLETION, INSTABILITY }

    public enum Code {
        TOO_MANY,
        MISSING_PANEL,
        PANEL_ORDER,
        DUPLICATE_PANEL,
        UNRESOLVED,
        UNSUPPORTED,
        DUPLICATE,
        CONFLICT,
        OUT_OF_ORDER,
        MISPLACED_MODIFIER,
        DANGLING_MODIFIER,
        INCOMPLETE,
        UNSUPPORTED_PROFILE,
        UNKNOWN_BIOME,
        UNSUPPORTED_BIOME,
        UNSUPPORTED_ENVIRONMENT,
        UNSUPPORTED_FEATURE,
        UNSUPPORTED_COMBINATION;

        /**
         * Only INCOMPLETE is a seeded completion; every code not listed here, including the panel
         * and unsupported codes, is fatal.
         */
        public Severity severity() {
            return switch (this) {
                case DUPLICATE, CONFLICT, OUT_OF_ORDER,
                        MISPLACED_MODIFIER, DANGLING_MODIFIER -> Severity.INSTABILITY;
                case INCOMPLETE -> Severity.SEEDED_COMPLETION;
                default -> Severity.FATAL;
            };
        }
    }

    /**
     * index is the entry's position in the writing, or -1 for diagnostics about the whole writing.
     */
    public record Diagnostic(Code code, int index, String message) {
        public Diagnostic {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }

        public Severity severity() {
            return code.severity();
        }

        public boolean error() {
            return severity() == Severity.FATAL;
        }

        /**
         * Weights summed by Result.writingInstability; for example, one CONFLICT plus two
         * OUT_OF_ORDER gives 700.
         */
        public int instability() {
            return switch (code) {
                case DUPLICATE -> 500;
                case CONFLICT -> 500;
                case OUT_OF_ORDER, MISPLACED_MODIFIER, DANGLING_MODIFIER -> 100;
                default -> 0;
            };
        }
    }

    public record ParsedSymbol(int index, SymbolReference reference, SymbolSemantics semantics) {
        public ParsedSymbol {
            Objects.requireNonNull(reference, "reference");
            Objects.requireNonNull(semantics, "semantics");
        }
    }

    public record Result(List<ParsedSymbol> symbols, List<Diagnostic> diagnostics) {
        public Result {
            // Both lists are frozen with List.copyOf, which rejects null elements and isolates the
            // result from the parser's working lists.
            symbols = List.copyOf(symbols);
            diagnostics = List.copyOf(diagnostics);
        }

        /**
         * True for an empty writing or a lone panel at index 0, the only inputs that leave both
         * lists empty.
         */
        public boolean randomFallback() {
            return symbols.isEmpty() && diagnostics.isEmpty();
        }

        /**
         * False as soon as any diagnostic has fatal severity; instability and completion
         * diagnostics still allow creation.
         */
        public boolean canCreate() {
            return diagnostics.stream().noneMatch(Diagnostic::error);
        }

        public Optional<Diagnostic> firstError() {
            return diagnostics.stream().filter(Diagnostic::error).findFirst();
        }

        public Optional<Diagnostic> firstWarning() {
            return firstInstability();
        }

        public Optional<Diagnostic> firstInstability() {
            return diagnostics.stream()
                    .filter(diagnostic -> diagnostic.severity() == Severity.INSTABILITY)
                    .findFirst();
        }

        public Optional<Diagnostic> firstIncomplete() {
            return diagnostics.stream()
                    .filter(diagnostic -> diagnostic.severity() == Severity.SEEDED_COMPLETION)
                    .findFirst();
        }

        /**
         * Sums the per-diagnostic weights, so codes other than duplicate, conflict and misplaced,
         * dangling or out-of-order pages contribute 0.
         */
        public int writingInstability() {
            return diagnostics.stream().mapToInt(Diagnostic::instability).sum();
        }

        /**
         * Keeps only the last page of each singular role, including pages flagged OUT_OF_ORDER.
         * List.sort is stable, so pages sharing a stage keep their writing order. The controller
         * rule is then applied to this sorted list.
         */
        public List<ParsedSymbol> activeSymbols() {
            EnumMap<Role, ParsedSymbol> lastChoice = new EnumMap<>(Role.class);
            for (ParsedSymbol symbol : symbols) {
                if (singular(symbol.semantics().role())) {
                    lastChoice.put(symbol.semantics().role(), symbol);
                }
            }
            List<ParsedSymbol> active = new ArrayList<>();
            for (ParsedSymbol symbol : symbols) {
                if (singular(symbol.semantics().role())
                        && lastChoice.get(symbol.semantics().role()) != symbol) {
                    continue;
                }
                active.add(symbol);
            }
            active.sort(java.util.Comparator.comparingInt(symbol -> stage(symbol.semantics().role())));
            ParsedSymbol controller = lastChoice.get(Role.BIOME_CONTROLLER);
            if (controller != null && controller.semantics().value()
                    instanceof SymbolSemantics.ChoiceValue choice) {
                if (choice.id().equals("native")) {
                    // "native" drops every biome page, matching the CONFLICT check in parse.
                    active.removeIf(symbol -> symbol.semantics().role() == Role.BIOME);
                } else if (choice.id().equals("single")) {
                    boolean retained = false;
                    // "single" keeps the first biome page in writing order. index-- after a
                    // removal revisits the element that shifted into the freed slot.
                    for (int index = 0; index < active.size(); index++) {
                        if (active.get(index).semantics().role() == Role.BIOME) {
                            if (!retained) {
                                retained = true;
                            } else {
                                active.remove(index--);
                            }
                        }
                    }
                }
            }
            return List.copyOf(active);
        }
    }
}
