/*
 * Turns an Age plan's resolved symbols into AgeTraits and picks sky effects and preview sky
 * colours. apply runs a legacy pass for biome, lighting, weather, period and phase. For plan
 * version 4 and later, period and phase are instead recomputed from symbol order, and cave terrain
 * constraints are applied last. The sky helpers rank an authored colour first, then a static sky,
 * then a colour derived from the dimension effects. previewSkyColor(level, origin) finds the Age
 * that owns a level, so the same ranking can be applied to a live world.
 */
package net.priredor.rivencraft.book;

import java.util.Locale;
import java.util.Optional;

import net.priredor.rivencraft.writing.SymbolSemantics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

/** Translates shared Age semantics into playable runtime traits and visual settings. */
public final class AgeEnvironmentCompiler {
    /**
     * skyEffects returns this whenever the plan has an authored colour, a static sky or custom
     * celestials.
     */
    public static final ResourceLocation CUSTOM_SKY_EFFECTS =
            ResourceLocation.fromNamespaceAndPath("rivencraft", "custom_sky");

    private AgeEnvironmentCompiler() {}

    public static AgeTraits apply(AgeGenerationPlan plan, AgeTraits seeded) {
        // A plan-less Age keeps its seeded traits unchanged, and forTerrain is not applied here.
        if (plan == null) return seeded;
        AgeTraits applied;
        if (plan.version() >= 4) {
            AgeTraits base = applyLegacy(plan, seeded);
            CelestialWriting ordered = orderedCelestial(plan, seeded);
            // Biome, lighting, weather and celestial angle come from the legacy pass, while period
            // and phase come from the order-sensitive walk.
            applied = new AgeTraits(base.biomeDistribution(), base.lighting(), base.weather(), ordered.period(), base.celestialAngle(), ordered.phase());
        } else {
            applied = applyLegacy(plan, seeded);
        }
        AgeSkyProfile.compile(plan, applied);
        return forTerrain(applied, plan.runtimeProfile());
    }

    /** Applies the runtime constraints that follow from the generated terrain type. */
    public static AgeTraits forTerrain(AgeTraits traits, AgeRuntimeProfile profile) {
        // A cave keeps its biome distribution and lighting, while weather, period, angle and phase
        // are forced to OFF, 1.0, 0 and 0.
        if (!AgeBiomeSelection.isCave(profile)) return traits;
        // Caves get no weather and a fixed celestial cycle.
        return new AgeTraits(traits.biomeDistribution(), traits.lighting(), AgeTraits.Weather.OFF, 1.0D, 0.0F, 0.0F);
    }

    private static AgeTraits applyLegacy(AgeGenerationPlan plan, AgeTraits seeded) {
        AgeTraits.Lighting lighting = seeded.lighting();
        AgeTraits.Weather weather = seeded.weather();
        double period = seeded.celestialPeriod();
        float phase = seeded.celestialPhase();
        boolean normalTime = plan.activeSymbols().stream().anyMatch(symbol ->
                symbol.semantics().role() == SymbolSemantics.Role.CELESTIAL);
        // Any CELESTIAL symbol resets the seeded period to 1.0 before the modifiers below are
        // applied.
        if (normalTime) period = 1.0D;
        boolean writtenPeriod = false; boolean writtenPhase = false; float phaseDegrees = 0.0F;
        for (AgeGenerationPlan.ResolvedSymbol symbol : plan.activeSymbols()) {
            SymbolSemantics semantics = symbol.semantics();
            switch (semantics.role()) {
                // The choice id is uppercased into an enum name, and an unknown id makes valueOf
                // throw. A later LIGHTING symbol overrides an earlier one.
                case LIGHTING -> lighting = AgeTraits.Lighting.valueOf(((SymbolSemantics.ChoiceValue) semantics.value()).id().toUpperCase(Locale.ROOT));
                case WEATHER -> {
                    String choice = ((SymbolSemantics.ChoiceValue) semantics.value()).id();
                    if (choice.equals("snow")) {
                        // Always Snow is rejected outright rather than approximated with rain.
                        throw new IllegalArgumentException("Always Snow requires optional season integration");
                    }
                    // Cloudy and rain are rejected, and every other weather id maps to the
                    // AgeTraits.Weather constant of the same name in uppercase.
                    if (choice.equals("cloudy") || choice.equals("rain")) throw new IllegalArgumentException(choice + " weather needs precipitation rendering support");
                    weather = AgeTraits.Weather.valueOf(choice.toUpperCase(Locale.ROOT));
                }
                case PERIOD_MODIFIER -> {
                    double next = ((SymbolSemantics.NumberValue) semantics.value()).amount();
                    // This is a running average, so later values weigh more. For example, 2, 4 and
                    // 8 give 2, then 3, then 5.5.
                    period = writtenPeriod ? (period + next) / 2.0D : next;
                    writtenPeriod = true;
                }
                case PHASE_MODIFIER -> {
                    float next = (float) ((SymbolSemantics.NumberValue) semantics.value()).amount();
                    // Phases are combined the same way, but along the shorter arc, so 350 and 10
                    // give 0 rather than 180.
                    phaseDegrees = writtenPhase ? circularMidpoint(phaseDegrees, next) : next;
                    writtenPhase = true;
                }
                default -> { }
            }
        }
        // Degrees become a fraction of a turn, so 90 becomes 0.25.
        if (writtenPhase) phase = phaseDegrees / 360.0F;
        return new AgeTraits(plan.biomeSelection() == null ? seeded.biomeDistribution() : plan.biomeSelection().distribution(), lighting, weather, period, seeded.celestialAngle(), phase);
    }

    public static ResourceLocation skyEffects(AgeGenerationPlan plan, ResourceLocation fallback) {
        if (plan == null) return fallback;
        // A "static" sky returns here, so it never reaches the switch below. Only the first SKY
        // symbol is used, and an unknown id throws.
        if (skyColor(plan) != -1 || staticSky(plan) || AgeSkyProfile.hasCustomCelestials(plan)) return CUSTOM_SKY_EFFECTS;
        return plan.activeSymbols().stream()
                .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.SKY)
                .map(symbol -> ((SymbolSemantics.ChoiceValue) symbol.semantics().value()).id())
                .map(choice -> switch (choice) {
                    case "overworld" -> BuiltinDimensionTypes.OVERWORLD_EFFECTS;
                    case "nether" -> BuiltinDimensionTypes.NETHER_EFFECTS;
                    case "end" -> BuiltinDimensionTypes.END_EFFECTS;
                    default -> throw new IllegalArgumentException("Unsupported sky effect " + choice);
                }).findFirst().orElse(fallback);
    }

    public static boolean staticSky(AgeGenerationPlan plan) {
        return plan != null && plan.activeSymbols().stream()
                .anyMatch(symbol -> symbol.semantics().role() == SymbolSemantics.Role.SKY
                        && ((SymbolSemantics.ChoiceValue) symbol.semantics().value()).id().equals("static"));
    }

    public static int skyColor(AgeGenerationPlan plan) {
        return AgeSkyProfile.authoredSkyColor(plan);
    }

    /**
     * An authored colour (-1 means none) takes precedence, then the fixed static-sky colour, then
     * the colour for the chosen effects.
     */
    public static int selectedSkyColor(AgeGenerationPlan plan, ResourceLocation fallback, int biomeSkyColor) {
        int authored = skyColor(plan);
        if (authored != -1) return authored;
        if (staticSky(plan)) return -7171438;
        ResourceLocation effects = skyEffects(plan, fallback);
        return previewSkyColor(effects, biomeSkyColor);
    }

    public static int previewSkyColor(ServerLevel level, BlockPos origin) {
        int biomeColor = level.getBiome(origin).value().getSkyColor();
        // The first registered Age whose dimension key matches this level is used, and a level
        // that no Age owns uses its own effects.
        Optional<AgeDefinition> age = AgeRegistrySavedData.get(level).definitions().stream()
                .filter(candidate -> AgeDimensionService.dimensionKey(candidate).equals(level.dimension()))
                .findFirst();
        if (age.isEmpty()) return previewSkyColor(level.dimensionType().effectsLocation(), biomeColor);
        AgeDefinition definition = age.orElseThrow();
        AgeSkyProfile sky = AgeSkyProfile.forAge(definition);
        // Only plan-less Ages at or above the current generation version take the colour or static
        // style from AgeSkyProfile first.
        if (definition.plan() == null && definition.generationVersion() >= AgeDefinition.CURRENT_GENERATION_VERSION) {
            if (sky.color() != -1) return sky.color();
            if (sky.style() == AgeSkyProfile.Style.STATIC) return -7171438;
        }
        AgeRuntimeProfile profile = definition.plan() == null
                ? AgeRuntimeProfiles.resolve(definition.generationProfile())
                : definition.plan().runtimeProfile();
        // The runtime profile's dimension type must exist in the registry, or getOrThrow throws.
        DimensionType dimension = level.getServer().registryAccess()
                .lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, profile.dimensionType()))
                .value();
        return selectedSkyColor(definition.plan(), dimension.effectsLocation(), biomeColor);
    }

    public static boolean hasWrittenPhase(AgeGenerationPlan plan) {
        if (plan == null) return false;
        // For version 4 and later, a phase counts only if a CELESTIAL symbol comes after it, so
        // null seeded traits are enough for this check.
        if (plan.version() >= 4) return orderedCelestial(plan, null).writtenPhase();
        return plan.activeSymbols().stream().anyMatch(symbol -> symbol.semantics().role() == SymbolSemantics.Role.PHASE_MODIFIER);
    }

    private static CelestialWriting orderedCelestial(AgeGenerationPlan plan, AgeTraits seeded) {
        // Without a CELESTIAL symbol, the starting values are returned: the seeded period and
        // phase, or 1.0 and 0 when seeded is null.
        double period = seeded == null ? 1.0D : seeded.celestialPeriod(); float phase = seeded == null ? 0.0F : seeded.celestialPhase();
        Double pendingPeriod = null; Float pendingPhase = null; boolean writtenPhase = false; Double pendingNumber = null;
        // This walks every symbol in plan order, not just the active ones. Period and phase
        // modifiers build up as pending values and take effect only when a CELESTIAL symbol
        // follows, which then clears them. The last CELESTIAL symbol wins, and modifiers after it
        // are ignored.
        for (AgeGenerationPlan.ResolvedSymbol symbol : plan.symbols()) {
            SymbolSemantics semantics = symbol.semantics();
            Double number = pendingNumber;
            // A COLOR_NUMBER reaches only the next symbol, through number, and any other symbol
            // clears it. In a run of COLOR_NUMBER symbols, the last one wins.
            if (semantics.role() != SymbolSemantics.Role.COLOR_NUMBER) pendingNumber = null;
            switch (semantics.role()) {
                case PERIOD_MODIFIER -> { double next = CelestialPageValues.value(semantics, number); pendingPeriod = pendingPeriod == null ? next : (pendingPeriod + next) / 2.0D; }
                case PHASE_MODIFIER -> { float next = (float) CelestialPageValues.value(semantics, number); pendingPhase = pendingPhase == null ? next : circularMidpoint(pendingPhase, next); }
                case COLOR_NUMBER -> pendingNumber = ((SymbolSemantics.NumberValue) semantics.value()).amount();
                // If pending phase 90 is committed, phase becomes 0.25 and writtenPhase is true.
                // With no pending phase, the seeded phase is kept.
                case CELESTIAL -> { period = pendingPeriod == null ? 1.0D : pendingPeriod; phase = pendingPhase == null ? (seeded == null ? 0.0F : seeded.celestialPhase()) : pendingPhase / 360.0F; writtenPhase = pendingPhase != null; pendingPeriod = null; pendingPhase = null; }
                default -> { }
            }
        }
        return new CelestialWriting(period, phase, writtenPhase);
    }

    private record CelestialWriting(double period, float phase, boolean writtenPhase) {}

    /** Approximate sky colour for a dimension effects type. */
    public static int previewSkyColor(ResourceLocation effects, int biomeSkyColor) {
        // Nether and End effects get fixed colours, and every other effects type uses the biome's
        // sky colour.
        if (effects.equals(BuiltinDimensionTypes.NETHER_EFFECTS)) return -9754843;
        if (effects.equals(BuiltinDimensionTypes.END_EFFECTS)) return -14608331;
        return biomeSkyColor;
    }

    /** Midpoint of two angles in degrees, taken along the shorter arc. */
    private static float circularMidpoint(float current, float next) {
        // The +540 shift, the modulo and the -180 give the signed gap in [-180, 180). For example,
        // with current 350 and next 10, the gap is (200 % 360) - 180 = 20, and the midpoint is
        // (350 + 10 + 360) % 360 = 0.
        float difference = ((next - current + 540.0F) % 360.0F) - 180.0F;
        return (current + difference / 2.0F + 360.0F) % 360.0F;
    }
}
