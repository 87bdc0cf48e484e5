/*
 * Declares the mod's gameplay configuration as one NeoForge ModConfigSpec, built once in a static
 * initializer and read through typed static getters. The initializer pushes a named section,
 * defines that section's values with defaults, ranges or a validator, pops back, and repeats; SPEC
 * is built only after every value is defined, so the fields and the spec refer to the same
 * entries. Instability provider toggles are generated in a loop from a fixed name list and kept in
 * a map keyed by name, which instabilityProviderEnabled looks up by a ResourceLocation's path.
 * Getters call get() on the stored value each time, so this class keeps no copies.
 */
package net.priredor.rivencraft.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds static state only; the private constructor prevents instances, and every setting is
 * reached through the static methods below.
 */
public final class RivencraftConfig {
    public static final ModConfigSpec SPEC;

    /**
     * Values of descriptive_books.return_link_mode; defineEnum stores and reads these by constant
     * name, so renaming a constant changes which text in an existing file matches.
     */
    public enum ReturnLinkMode { ON_CREATION, ALWAYS, DISABLED }
    /**
     * Values of libraries.loot_mode, defaulting to LEGACY in the spec below.
     */
    public enum LibraryLootMode { LEGACY, AGE_ONLY }

    private static final ModConfigSpec.EnumValue<ReturnLinkMode> RETURN_LINK_MODE;
    private static final ModConfigSpec.EnumValue<LibraryLootMode> LIBRARY_LOOT_MODE;
    private static final ModConfigSpec.IntValue SYMBOL_INK_COST;
    private static final ModConfigSpec.IntValue LINK_PANEL_INK_COST;
    private static final ModConfigSpec.BooleanValue AUTO_WHITELIST_SERENE_AGES;
    private static final ModConfigSpec.BooleanValue INSTABILITY_ENABLED;
    private static final ModConfigSpec.IntValue INSTABILITY_DIFFICULTY;
    private static final ModConfigSpec.BooleanValue INSTABILITY_WORLD_MUTATION;
    private static final ModConfigSpec.IntValue INSTABILITY_COOLDOWN;
    private static final ModConfigSpec.IntValue INSTABILITY_MAX_AGES;
    private static final ModConfigSpec.IntValue INSTABILITY_MAX_PROVIDERS;
    private static final ModConfigSpec.IntValue INSTABILITY_MAX_ACTIONS;
    private static final ModConfigSpec.IntValue INSTABILITY_MAX_LEVEL;
    private static final ModConfigSpec.IntValue INSTABILITY_MAX_CHUNKS;
    private static final ModConfigSpec.IntValue ACCELERATED_MAX_CHUNKS;
    private static final ModConfigSpec.IntValue ACCELERATED_MAX_ATTEMPTS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> MODDED_MATERIAL_OVERRIDES;
    private static final ModConfigSpec.BooleanValue STATUS_EFFECTS_ENABLED;
    private static final ModConfigSpec.BooleanValue STATUS_EFFECTS_PLAYERS;
    private static final ModConfigSpec.BooleanValue STATUS_EFFECTS_NONPLAYERS;
    private static final ModConfigSpec.BooleanValue STATUS_EFFECTS_HOSTILES;
    private static final ModConfigSpec.IntValue STATUS_EFFECTS_MAX_ACTIVE;
    private static final ModConfigSpec.IntValue STATUS_EFFECTS_MAX_CANDIDATES;
    private static final ModConfigSpec.IntValue STATUS_EFFECTS_MAX_DURATION;
    private static final ModConfigSpec.BooleanValue DECAY_ENABLED;
    private static final ModConfigSpec.IntValue DECAY_MAX_ATTEMPTS;
    private static final ModConfigSpec.BooleanValue HAZARDS_ENABLED;
    private static final ModConfigSpec.BooleanValue HAZARDS_BLOCK_DAMAGE;
    private static final ModConfigSpec.BooleanValue HAZARDS_PLAYER_DAMAGE;
    private static final ModConfigSpec.BooleanValue HAZARDS_FIRE;
    private static final ModConfigSpec.IntValue HAZARDS_MIN_INTERVAL;
    private static final ModConfigSpec.IntValue HAZARDS_MAX_CHUNKS;
    private static final ModConfigSpec.IntValue HAZARDS_MAX_BLOCKS;
    private static final ModConfigSpec.IntValue HAZARDS_MAX_ENTITIES;
    private static final ModConfigSpec.IntValue HAZARDS_MAX_DAMAGE;
    private static final ModConfigSpec.IntValue HAZARDS_EXPLOSION_RADIUS;
    private static final ModConfigSpec.BooleanValue METEOR_ENABLED;
    private static final ModConfigSpec.BooleanValue METEOR_BLOCK_DAMAGE;
    private static final ModConfigSpec.BooleanValue METEOR_PLAYER_DAMAGE;
    private static final ModConfigSpec.BooleanValue METEOR_FIRE;
    private static final ModConfigSpec.IntValue METEOR_MAX_BLOCKS;
    private static final ModConfigSpec.IntValue METEOR_MAX_ENTITIES;
    private static final ModConfigSpec.IntValue METEOR_MAX_DAMAGE;
    private static final ModConfigSpec.BooleanValue SCORCH_ENABLED;
    private static final ModConfigSpec.BooleanValue SCORCH_PLAYERS;
    private static final ModConfigSpec.IntValue SCORCH_MAX_TARGETS;
    private static final ModConfigSpec.BooleanValue EROSION_ENABLED;
    /**
     * Maps a provider name to its enabled flag; entries are added only inside the static
     * initializer and afterwards only read, by instabilityProviderEnabled.
     */
    private static final Map<String, ModConfigSpec.BooleanValue> INSTABILITY_PROVIDERS = new HashMap<>();

    static {
        // One builder collects every section below; each push must be matched by a pop, otherwise
        // later keys would nest under the wrong section. Because values live under their pushed
        // section, keys such as enabled or max_loaded_chunks can repeat across sections without
        // clashing.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("descriptive_books");
        // Defaults to DISABLED, so no return links are created until the setting is changed.
        RETURN_LINK_MODE = builder
                .comment(
                        "Controls automatic Return Link creation for Descriptive Book travel.",
                        "ON_CREATION creates one link when an Age is first reached; ALWAYS creates one on every arrival; DISABLED creates none."
                )
                .defineEnum("return_link_mode", ReturnLinkMode.DISABLED);
        builder.pop();

        builder.push("libraries");
        LIBRARY_LOOT_MODE = builder
                .comment(
                        "LEGACY gives libraries varied writing supplies and random symbol pages; AGE_ONLY gives only symbol pages used by this Age.",
                        "Applies to newly generated libraries only; existing chests and stands keep their contents."
                )
                .defineEnum("loot_mode", LibraryLootMode.LEGACY);
        builder.pop();

        builder.push("writing");
        // Both ink costs share the range 1..16, so neither can be configured as zero; the defaults
        // are 1 per symbol page and 2 per link-panel page.
        SYMBOL_INK_COST = builder
                .comment("Ink units consumed when the Writing Desk copies one symbol page.")
                .defineInRange("symbol_ink_cost", 1, 1, 16);
        LINK_PANEL_INK_COST = builder
                .comment("Ink units consumed when preparing one baseline link-panel page.")
                .defineInRange("link_panel_ink_cost", 2, 1, 16);
        builder.pop();

        builder.push("serene_seasons");
        AUTO_WHITELIST_SERENE_AGES = builder
                .comment(
                        "Automatically add Rivencraft Ages to Serene Seasons' dimension whitelist when loaded.",
                        "Existing entries are preserved; disabling this does not remove previously added Ages."
                )
                .define("auto_whitelist_ages", true);
        builder.pop();

        builder.push("instability");
        INSTABILITY_ENABLED = builder
                .comment("Run selected instability providers in loaded Ages. Disabling does not alter saved plans.")
                .define("enabled", true);
        INSTABILITY_DIFFICULTY = builder
                .comment("Legacy instability difficulty: 0=quarter, 1=half, 2=normal, 3=1.75x. Changes affect active effects, not saved writing.")
                .defineInRange("difficulty", 2, 0, 3);
        INSTABILITY_WORLD_MUTATION = builder
                .comment("Allow selected instability providers to change blocks or create explosions, as in Legacy.")
                .define("world_mutation", true);
        // At 20 ticks per second, the lower bound of 20 is one second between runs for an Age and
        // the upper bound of 1200 is one minute.
        INSTABILITY_COOLDOWN = builder
                .comment("Minimum ticks between instability runs for each loaded Age.")
                .defineInRange("cooldown_ticks", 20, 20, 1200);
        // With max_providers_per_age and max_actions_per_age this forms the run budget described
        // in the comments: at the defaults up to 4 Ages per tick, each calling up to 2 providers,
        // gives at most 4 x 2 = 8 provider calls per tick.
        INSTABILITY_MAX_AGES = builder
                .comment("Maximum loaded Ages processed in one server tick.")
                .defineInRange("max_ages_per_tick", 4, 1, 16);
        INSTABILITY_MAX_PROVIDERS = builder
                .comment("Maximum provider handlers called in one Age run.")
                .defineInRange("max_providers_per_age", 2, 1, 16);
        INSTABILITY_MAX_ACTIONS = builder
                .comment("Shared effect-action budget for one Age run.")
                .defineInRange("max_actions_per_age", 1, 1, 16);
        INSTABILITY_MAX_LEVEL = builder
                .comment("Maximum effective level passed to an effect handler; saved levels are unchanged.")
                .defineInRange("max_effect_level", 3, 1, 16);
        INSTABILITY_MAX_CHUNKS = builder
                .comment("Maximum already-loaded candidate chunks inspected per Age run.")
                .defineInRange("max_loaded_chunks", 16, 1, 64);
        builder.pop();

        builder.push("accelerated_age");
        // Shares its key name and 1..64 range with instability.max_loaded_chunks but defaults to 8
        // instead of 16; the section nesting keeps the two values apart.
        ACCELERATED_MAX_CHUNKS = builder
                .comment("Maximum already-loaded chunks given extra random ticks per Age tick.")
                .defineInRange("max_loaded_chunks", 8, 1, 64);
        // Unlike the chunk limit beside it, the range starts at 0; the default of 16_384 is a
        // quarter of the 65_536 ceiling.
        ACCELERATED_MAX_ATTEMPTS = builder
                .comment("Maximum extra random-tick positions sampled per Age tick, shared fairly across loaded sections; zero disables the Accelerated page effect. The previous 1024-attempt default capped heavily accelerated Ages too early.")
                .defineInRange("max_random_tick_attempts_per_tick", 16_384, 0, 65_536);
        builder.pop();

        builder.push("instability_modded_materials");
        // defineList takes the default (an empty list), a supplier for the sample element offered
        // for new entries, and a per-element validator; entries that fail
        // validModdedMaterialOverride do not pass the spec's validation.
        MODDED_MATERIAL_OVERRIDES = builder
                .comment(
                        "Installed mods' recognized ores, mineral blocks and source fluids are scored automatically without requiring those mods.",
                        "Optional exact block weights use modid:block_id=points; zero excludes a block. Example: [\"examplemod:rare_ore=4000\"]."
                )
                .defineList("block_weight_overrides",
                        List.of(),
                        () -> "examplemod:rare_ore=4000",
                        RivencraftConfig::validModdedMaterialOverride);
        builder.pop();

        builder.push("instability_status_effects");
        STATUS_EFFECTS_ENABLED = builder
                .comment("Allow bounded instability status effects in loaded Ages.")
                .define("enabled", true);
        STATUS_EFFECTS_PLAYERS = builder
                .comment("Allow instability status effects on survival/adventure players.")
                .define("affect_players", true);
        STATUS_EFFECTS_NONPLAYERS = builder
                .comment("Allow general instability status effects on non-player living entities, as in Legacy.")
                .define("affect_nonplayers", true);
        STATUS_EFFECTS_HOSTILES = builder
                .comment("Allow regeneration and resistance on hostile mobs.")
                .define("buff_hostiles", true);
        STATUS_EFFECTS_MAX_ACTIVE = builder
                .comment("Maximum Rivencraft-owned active effect leases per Age.")
                .defineInRange("max_active_per_age", 32, 1, 128);
        STATUS_EFFECTS_MAX_CANDIDATES = builder
                .comment("Maximum living entities examined in one chosen loaded chunk.")
                .defineInRange("max_candidates_per_attempt", 8, 1, 16);
        // The range 20..200 means one instability effect lasts between 1 and 10 seconds at 20
        // ticks per second, while max_active_per_age allows up to 128 such leases at once.
        STATUS_EFFECTS_MAX_DURATION = builder
                .comment("Maximum duration in ticks for one instability status effect.")
                .defineInRange("max_duration_ticks", 200, 20, 200);
        builder.pop();

        builder.push("instability_decay");
        DECAY_ENABLED = builder
                .comment("Allow destructive colored decay inside loaded Ages, as in Legacy. Also requires instability.world_mutation.")
                .define("enabled", true);
        // The upper bound of 6 equals the number of face-adjacent neighbours a block has.
        DECAY_MAX_ATTEMPTS = builder
                .comment("Maximum six-neighbor decay conversion attempts per provider call; at most one block changes.")
                .defineInRange("max_attempts_per_call", 4, 1, 6);
        builder.pop();

        builder.push("instability_hazards");
        HAZARDS_ENABLED = builder
                .comment("Run Legacy lightning and explosion cards in loaded Ages.")
                .define("enabled", true);
        HAZARDS_BLOCK_DAMAGE = builder
                .comment("Allow explosions to destroy blocks. Also requires instability.world_mutation and mobGriefing.")
                .define("block_damage", true);
        HAZARDS_PLAYER_DAMAGE = builder
                .comment("Allow lightning and explosions to hurt survival/adventure players.")
                .define("player_damage", true);
        HAZARDS_FIRE = builder
                .comment("Allow lightning and explosions to ignite blocks when doFireTick is enabled.")
                .define("fire", true);
        // The range 20..12_000 ticks spans one second to ten minutes at 20 ticks per second; a
        // file that lacks the minimum_gap_ticks key receives the default of 20.
        HAZARDS_MIN_INTERVAL = builder
                .comment(
                        "Minimum game ticks between hazard events of each type in one Age.",
                        "Renamed from min_interval_ticks so existing 200-tick test configs receive the Legacy-rate default."
                )
                .defineInRange("minimum_gap_ticks", 20, 20, 12_000);
        HAZARDS_MAX_CHUNKS = builder
                .comment("Maximum already-loaded chunks sampled around Age players per hazard roll.")
                .defineInRange("max_loaded_chunks", 81, 1, 169);
        // The block, entity and damage caps in this section all accept 0, so each can be turned
        // down to nothing independently of the enabled, block_damage and player_damage toggles.
        HAZARDS_MAX_BLOCKS = builder
                .comment("Maximum distinct blocks one instability explosion may destroy.")
                .defineInRange("max_explosion_blocks", 16, 0, 64);
        HAZARDS_MAX_ENTITIES = builder
                .comment("Maximum entities damaged by one hazard event.")
                .defineInRange("max_damaged_entities", 8, 0, 32);
        HAZARDS_MAX_DAMAGE = builder
                .comment("Maximum damage per entity from one hazard event.")
                .defineInRange("max_entity_damage", 12, 0, 40);
        // Pinned to 1..3 with a default of 3, so the strength can only be lowered from its
        // default.
        HAZARDS_EXPLOSION_RADIUS = builder
                .comment("Explosion strength. Legacy used 3; capped to remain inside one loaded chunk.")
                .defineInRange("explosion_radius", 3, 1, 3);
        builder.pop();

        builder.push("instability_meteor");
        METEOR_ENABLED = builder
                .comment("Allow the active Legacy meteor card in loaded Ages.")
                .define("enabled", true);
        METEOR_BLOCK_DAMAGE = builder
                .comment("Allow meteor impacts to destroy blocks; also requires instability.world_mutation and mobGriefing.")
                .define("block_damage", true);
        METEOR_PLAYER_DAMAGE = builder
                .comment("Allow meteor impacts to hurt survival/adventure players.")
                .define("player_damage", true);
        METEOR_FIRE = builder
                .comment("Allow meteor impacts to ignite blocks when doFireTick is enabled.")
                .define("fire", true);
        // Meteor caps mirror the hazard caps and share the 0..64 block bound, but this default of
        // 24 is above the explosion default of 16.
        METEOR_MAX_BLOCKS = builder
                .comment("Maximum blocks destroyed by one meteor impact.")
                .defineInRange("max_impact_blocks", 24, 0, 64);
        METEOR_MAX_ENTITIES = builder
                .comment("Maximum entities damaged by one meteor impact.")
                .defineInRange("max_damaged_entities", 8, 0, 32);
        METEOR_MAX_DAMAGE = builder
                .comment("Maximum damage per entity from one meteor impact.")
                .defineInRange("max_entity_damage", 12, 0, 40);
        builder.pop();

        builder.push("instability_scorching");
        SCORCH_ENABLED = builder
                .comment("Allow Legacy's active burning card to ignite sky-exposed entities.")
                .define("enabled", true);
        SCORCH_PLAYERS = builder
                .comment("Allow burning to affect survival/adventure players.")
                .define("affect_players", true);
        // Accepts 0, unlike the count limits in the instability section, which all start at 1.
        SCORCH_MAX_TARGETS = builder
                .comment("Maximum entities ignited per Age scheduler pass.")
                .defineInRange("max_targets_per_pass", 4, 0, 16);
        builder.pop();

        builder.push("instability_erosion");
        EROSION_ENABLED = builder
                .comment(
                        "Enable Legacy's dormant erosion effect for testing; no saved provider card is added.",
                        "Ages with a destructive instability score may spread adjacent fluid into one safe block per pass."
                )
                .define("enabled", true);
        builder.pop();

        builder.push("instability_providers");
        // Each name becomes both a boolean key under instability_providers and a map entry under
        // the same string, so a provider toggle is added by adding a name here. For
        // instabilityProviderEnabled to find a toggle, the path of a rivencraft ResourceLocation
        // must equal one of these strings exactly.
        for (String provider : new String[]{
                "blindness", "blindness_global", "enemyregen_global", "enemyresist_global", "fatigue",
                "fatigue_global", "hunger", "hunger_global", "nausea", "nausea_global", "poison",
                "poison_global", "slow", "slow_global", "weakness", "weakness_global", "wither",
                "wither_global", "burning", "crumble", "decayblue", "decaypurple", "decayred",
                "decaywhite", "explosions", "lightning", "meteors", "erosion"
        }) {
            // All generated toggles share one comment and default to true; HashMap.put replaces
            // any earlier entry stored under the same name.
            INSTABILITY_PROVIDERS.put(provider, builder
                    .comment("Allow this saved provider to run. Disabling it does not change an Age's frozen plan.")
                    .define(provider, true));
        }
        builder.pop();

        // Built last: every value above must already be defined, because values defined after
        // build would not belong to SPEC.
        SPEC = builder.build();
    }

    private RivencraftConfig() {
    }

    /**
     * Each getter calls get() at the moment it is called rather than storing the value in this
     * class.
     */
    public static ReturnLinkMode returnLinkMode() {
        return RETURN_LINK_MODE.get();
    }

    public static int symbolInkCost() {
        return SYMBOL_INK_COST.get();
    }

    public static int linkPanelInkCost() {
        return LINK_PANEL_INK_COST.get();
    }

    public static boolean autoWhitelistSereneAges() {
        return AUTO_WHITELIST_SERENE_AGES.get();
    }

    public static LibraryLootMode libraryLootMode() {
        return LIBRARY_LOOT_MODE.get();
    }

    /**
     * The int getters unbox the stored Integer and rely on the ranges declared above, with no
     * second check here.
     */
    public static boolean instabilityEnabled() { return INSTABILITY_ENABLED.get(); }
    public static int instabilityDifficulty() { return INSTABILITY_DIFFICULTY.get(); }
    /**
     * Only ids in the rivencraft namespace are looked up, by path alone; any other namespace, and
     * any rivencraft path not in the provider list, yields false rather than an error. Example:
     * rivencraft:meteors reads the meteors toggle, while othermod:meteors and rivencraft:unknown
     * both return false.
     */
    public static boolean instabilityProviderEnabled(ResourceLocation id) {
        ModConfigSpec.BooleanValue value = id.getNamespace().equals("rivencraft")
                ? INSTABILITY_PROVIDERS.get(id.getPath()) : null;
        // A missing entry counts as disabled, so the null check must come before get().
        return value != null && value.get();
    }
    public static boolean instabilityWorldMutation() { return INSTABILITY_WORLD_MUTATION.get(); }
    public static int instabilityCooldown() { return INSTABILITY_COOLDOWN.get(); }
    public static int instabilityMaxAges() { return INSTABILITY_MAX_AGES.get(); }
    public static int instabilityMaxProviders() { return INSTABILITY_MAX_PROVIDERS.get(); }
    public static int instabilityMaxActions() { return INSTABILITY_MAX_ACTIONS.get(); }
    public static int instabilityMaxLevel() { return INSTABILITY_MAX_LEVEL.get(); }
    public static int instabilityMaxChunks() { return INSTABILITY_MAX_CHUNKS.get(); }
    public static int acceleratedMaxChunks() { return ACCELERATED_MAX_CHUNKS.get(); }
    public static int acceleratedMaxAttempts() { return ACCELERATED_MAX_ATTEMPTS.get(); }
    /**
     * Returns the raw strings; splitting at '=' and reading the weight is left to callers, while
     * each element has been checked by validModdedMaterialOverride through the spec.
     */
    public static List<? extends String> moddedMaterialOverrides() { return MODDED_MATERIAL_OVERRIDES.get(); }
    // Accepts "modid:block_id=points" outside the minecraft and rivencraft namespaces, points in 0..100000.
    private static boolean validModdedMaterialOverride(Object value) {
        // The validator receives Object, so any element that is not a String fails here.
        if (!(value instanceof String entry)) return false;
        // lastIndexOf splits at the final '=', so everything before it is the id: in
        // examplemod:rare_ore=4000 the separator is at index 19, giving the id examplemod:rare_ore
        // and the weight text 4000.
        int separator = entry.lastIndexOf('=');
        // A result of -1 (no '=') and a result of 0 (empty id, as in =4000) both fail here, before
        // any parsing.
        if (separator < 1) return false;
        ResourceLocation id = ResourceLocation.tryParse(entry.substring(0, separator));
        // The explicit ':' check is needed because tryParse accepts a bare path such as rare_ore
        // and gives it the minecraft namespace; ids in the minecraft and rivencraft namespaces are
        // rejected either way.
        if (id == null || !entry.substring(0, separator).contains(":")
                || id.getNamespace().equals("minecraft") || id.getNamespace().equals("rivencraft")) {
            return false;
        }
        try {
            // The text after the separator must be a plain int: an empty value, as in
            // examplemod:rare_ore=, or one with spaces throws NumberFormatException and is
            // rejected. A weight of 4000 passes the 0..100_000 check, 100001 does not, and 0 is
            // accepted.
            int weight = Integer.parseInt(entry.substring(separator + 1));
            return weight >= 0 && weight <= 100_000;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * The player, nonplayer and hostile flags are independent booleans; nothing here combines them
     * with statusEffectsEnabled.
     */
    public static boolean statusEffectsEnabled() { return STATUS_EFFECTS_ENABLED.get(); }
    public static boolean statusEffectsPlayers() { return STATUS_EFFECTS_PLAYERS.get(); }
    public static boolean statusEffectsNonplayers() { return STATUS_EFFECTS_NONPLAYERS.get(); }
    public static boolean statusEffectsHostiles() { return STATUS_EFFECTS_HOSTILES.get(); }
    public static int statusEffectsMaxActive() { return STATUS_EFFECTS_MAX_ACTIVE.get(); }
    public static int statusEffectsMaxCandidates() { return STATUS_EFFECTS_MAX_CANDIDATES.get(); }
    public static int statusEffectsMaxDuration() { return STATUS_EFFECTS_MAX_DURATION.get(); }
    /**
     * Like the block-damage getters below, this returns only its own flag; the world_mutation and
     * mobGriefing requirements named in the settings' comments are not checked in this class.
     */
    public static boolean decayEnabled() { return DECAY_ENABLED.get(); }
    public static int decayMaxAttempts() { return DECAY_MAX_ATTEMPTS.get(); }
    /**
     * The hazard getters read the instability_hazards section only; the meteor section has
     * separate keys with the same names.
     */
    public static boolean hazardsEnabled() { return HAZARDS_ENABLED.get(); }
    public static boolean hazardsBlockDamage() { return HAZARDS_BLOCK_DAMAGE.get(); }
    public static boolean hazardsPlayerDamage() { return HAZARDS_PLAYER_DAMAGE.get(); }
    public static boolean hazardsFire() { return HAZARDS_FIRE.get(); }
    public static int hazardsMinInterval() { return HAZARDS_MIN_INTERVAL.get(); }
    public static int hazardsMaxChunks() { return HAZARDS_MAX_CHUNKS.get(); }
    public static int hazardsMaxBlocks() { return HAZARDS_MAX_BLOCKS.get(); }
    public static int hazardsMaxEntities() { return HAZARDS_MAX_ENTITIES.get(); }
    public static int hazardsMaxDamage() { return HAZARDS_MAX_DAMAGE.get(); }
    public static int hazardsExplosionRadius() { return HAZARDS_EXPLOSION_RADIUS.get(); }
    /**
     * These read instability_meteor, so meteor limits can differ from the explosion limits above
     * even where the key names match.
     */
    public static boolean meteorEnabled() { return METEOR_ENABLED.get(); }
    public static boolean meteorBlockDamage() { return METEOR_BLOCK_DAMAGE.get(); }
    public static boolean meteorPlayerDamage() { return METEOR_PLAYER_DAMAGE.get(); }
    public static boolean meteorFire() { return METEOR_FIRE.get(); }
    public static int meteorMaxBlocks() { return METEOR_MAX_BLOCKS.get(); }
    public static int meteorMaxEntities() { return METEOR_MAX_ENTITIES.get(); }
    public static int meteorMaxDamage() { return METEOR_MAX_DAMAGE.get(); }
    /**
     * scorchMaxTargets can return 0, because its range starts at 0.
     */
    public static boolean scorchEnabled() { return SCORCH_ENABLED.get(); }
    public static boolean scorchPlayers() { return SCORCH_PLAYERS.get(); }
    public static int scorchMaxTargets() { return SCORCH_MAX_TARGETS.get(); }
    /**
     * Reads the instability_erosion section flag, which is a separate key from the erosion entry
     * in the provider map read by instabilityProviderEnabled.
     */
    public static boolean erosionEnabled() { return EROSION_ENABLED.get(); }
}
