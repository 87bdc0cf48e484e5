/*
 * An immutable record describing one generated Age: its identity, seed, generation profile and
 * version, dimension key, spawn, traits, an optional authored plan, a season mode, random features
 * and instability data. The compact constructor checks the required components, copies the feature
 * list, and keeps two rules: an authored plan excludes random features, and the plan's seed must
 * equal the Age seed. Each shorter constructor fills the missing trailing components with defaults
 * and passes the result on to the canonical one. Static helpers build dimension keys from a UUID
 * or a display name, and withSpawn returns a copy with only the spawn changed.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The immutable identity and traits of one generated Age. */
public record AgeDefinition(
        UUID id,
        String name,
        long seed,
        ResourceLocation generationProfile,
        int generationVersion,
        long createdGameTime,
        ResourceLocation dimensionId,
        BlockPos spawn,
        AgeTraits traits,
        AgeGenerationPlan plan,
        @Nullable AgeSeasonMode seasonMode,
        List<AgeFeatureSelection.Choice> randomFeatures,
        AgeInstability instability,
        AgeInstabilityPlan instabilityPlan
) {
    public static final ResourceLocation RANDOM_VANILLA_PROFILE = ResourceLocation.fromNamespaceAndPath("rivencraft", "random_vanilla");
    public static final int LEGACY_GENERATOR_CUTOFF = 16;
    /**
     * AgeEnvironmentCompiler.previewSkyColor takes a plan-less Age's sky colour or static style
     * from AgeSkyProfile first only when its generationVersion is at least this value.
     */
    public static final int CURRENT_GENERATION_VERSION = 17;

    /**
     * plan and seasonMode may be null, and caveTerrain reads a null plan as a profile-generated
     * Age rather than an authored one.
     */
    public AgeDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(generationProfile, "generationProfile");
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(traits, "traits");
        Objects.requireNonNull(instability, "instability");
        Objects.requireNonNull(instabilityPlan, "instabilityPlan");
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list cannot
        // reach the record. It throws on a null list or a null element.
        randomFeatures = List.copyOf(randomFeatures);
        // An Age is either authored through a plan or given random features. Every overload that
        // takes a plan but no feature list passes List.of(), so it passes this check.
        if (plan != null && !randomFeatures.isEmpty()) throw new IllegalArgumentException("Authored Ages cannot also have random features");
        if (plan != null && plan.ageSeed() != seed) throw new IllegalArgumentException("Age plan seed does not match its Age definition");
    }

    /**
     * This is the shortest form, with no plan, no season mode, no random features and
     * legacy-neutral instability. Through the chain the instability plan ends up as
     * AgeInstabilityPlan.empty().
     */
    public AgeDefinition(UUID id, String name, long seed, ResourceLocation generationProfile, int generationVersion,
                         long createdGameTime, ResourceLocation dimensionId, BlockPos spawn, AgeTraits traits) {
        this(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn, traits, null, null, List.of(), AgeInstability.legacyNeutral());
    }

    public AgeDefinition(UUID id, String name, long seed, ResourceLocation generationProfile, int generationVersion,
                         long createdGameTime, ResourceLocation dimensionId, BlockPos spawn, AgeTraits traits,
                         AgeGenerationPlan plan) {
        this(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn, traits, plan, null, List.of(), AgeInstability.legacyNeutral());
    }

    public AgeDefinition(
            UUID id,
            String name,
            long seed,
            ResourceLocation generationProfile,
            int generationVersion,
            long createdGameTime,
            ResourceLocation dimensionId,
            BlockPos spawn,
            AgeTraits traits,
            AgeGenerationPlan plan,
            @Nullable AgeSeasonMode seasonMode
    ) {
        this(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn, traits, plan, seasonMode, List.of(), AgeInstability.legacyNeutral());
    }

    public AgeDefinition(
            UUID id,
            String name,
            long seed,
            ResourceLocation generationProfile,
            int generationVersion,
            long createdGameTime,
            ResourceLocation dimensionId,
            BlockPos spawn,
            AgeTraits traits,
            AgeGenerationPlan plan,
            @Nullable AgeSeasonMode seasonMode,
            List<AgeFeatureSelection.Choice> randomFeatures
    ) {
        this(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn, traits, plan, seasonMode, randomFeatures, AgeInstability.legacyNeutral());
    }

    /**
     * This is the last overload before the canonical constructor, and it supplies an empty
     * instability plan.
     */
    public AgeDefinition(
            UUID id,
            String name,
            long seed,
            ResourceLocation generationProfile,
            int generationVersion,
            long createdGameTime,
            ResourceLocation dimensionId,
            BlockPos spawn,
            AgeTraits traits,
            AgeGenerationPlan plan,
            @Nullable AgeSeasonMode seasonMode,
            List<AgeFeatureSelection.Choice> randomFeatures,
            AgeInstability instability
    ) {
        this(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn, traits, plan, seasonMode, randomFeatures, instability, AgeInstabilityPlan.empty());
    }

    public static ResourceLocation dimensionId(UUID ageId) {
        // The key is rivencraft:age/<uuid>. It meets the namespace and "age/" prefix rules that
        // AgeDeletionService.retire enforces before it touches storage.
        return ResourceLocation.fromNamespaceAndPath("rivencraft", "age/" + ageId);
    }

    /** Derives a dimension key from the player-facing name. */
    public static ResourceLocation namedDimensionId(String ageName) {
        // The name is lowercased, only a-z and 0-9 are kept, and each run of other characters
        // becomes one underscore. Leading separators are dropped because nothing is appended while
        // the builder is empty. For example, "  The Red Age!" becomes "the_red_age" after the
        // trailing underscore is trimmed. Non-ASCII letters are dropped, so different names such
        // as "Red Age" and "red-age" can produce the same key.
        StringBuilder pathName = new StringBuilder();
        boolean lastWasSeparator = false;
        for (int index = 0; index < ageName.length(); index++) {
            char character = Character.toLowerCase(ageName.charAt(index));
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')) {
                pathName.append(character);
                lastWasSeparator = false;
            } else if (!lastWasSeparator && !pathName.isEmpty()) {
                pathName.append('_');
                lastWasSeparator = true;
            }
        }
        // A name ending in punctuation or spaces leaves one trailing underscore here, and this
        // loop removes it.
        while (!pathName.isEmpty() && pathName.charAt(pathName.length() - 1) == '_') {
            pathName.deleteCharAt(pathName.length() - 1);
        }
        // A name with no ASCII letters or digits, such as "" or "!!!", falls back to
        // rivencraft:age/unnamed_age.
        if (pathName.isEmpty()) pathName.append("unnamed_age");
        return ResourceLocation.fromNamespaceAndPath("rivencraft", "age/" + pathName);
    }

    public AgeDefinition withSpawn(BlockPos spawn) {
        // immutable() ensures that a MutableBlockPos passed in cannot later move the stored spawn.
        return new AgeDefinition(id, name, seed, generationProfile, generationVersion, createdGameTime, dimensionId, spawn.immutable(), traits, plan, seasonMode, randomFeatures, instability, instabilityPlan);
    }

    /** Whether this Age generates as a cave dimension. */
    public boolean caveTerrain() {
        // An authored Age uses its plan's runtime profile, and any other Age resolves its profile
        // from generationProfile.
        return AgeBiomeSelection.isCave(plan == null ? AgeRuntimeProfiles.resolve(generationProfile) : plan.runtimeProfile());
    }

    /** Seasonal profile, or null when this Age does not use seasons. */
    public @Nullable AgeSeasonMode seasonMode() {
        return seasonMode;
    }
}
