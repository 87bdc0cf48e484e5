/*
 * Declares the NeoForge config spec for world instability and exposes every value through static
 * getters. define must run against a Builder before any getter is called, because it is the only
 * place the static fields are assigned. Options are split into eight sections, from the core
 * instability tick limits through status effects, decay, hazards, meteors, scorching, erosion and
 * modded material weights. Each getter calls get() on its config value when invoked, so callers
 * should read through the getter rather than keep the result.
 */
package net.priredor.rivencraft.age;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class PortInstabilityConfig {
    /**
     * Every field stays null until define has run against a builder, so a getter called earlier
     * fails on that null.
     */
    private static ModConfigSpec.BooleanValue enabled;
    private static ModConfigSpec.BooleanValue status;
    private static ModConfigSpec.BooleanValue players;
    private static ModConfigSpec.BooleanValue nonplayers;
    private static ModConfigSpec.BooleanValue hostiles;
    private static ModConfigSpec.BooleanValue worldMutation;
    private static ModConfigSpec.BooleanValue decay;
    private static ModConfigSpec.IntValue cooldown;
    private static ModConfigSpec.IntValue ages;
    private static ModConfigSpec.IntValue providers;
    private static ModConfigSpec.IntValue actions;
    private static ModConfigSpec.IntValue level;
    private static ModConfigSpec.IntValue chunks;
    private static ModConfigSpec.IntValue active;
    private static ModConfigSpec.IntValue candidates;
    private static ModConfigSpec.IntValue duration;
    private static ModConfigSpec.IntValue decayAttempts;
    private static ModConfigSpec.ConfigValue<List<? extends String>> disabledProviders;
    private static ModConfigSpec.BooleanValue hazards;
    private static ModConfigSpec.BooleanValue hazardBlocks;
    private static ModConfigSpec.BooleanValue hazardPlayers;
    private static ModConfigSpec.BooleanValue hazardFire;
    private static ModConfigSpec.IntValue hazardInterval;
    private static ModConfigSpec.IntValue hazardChunks;
    private static ModConfigSpec.IntValue hazardMaxBlocks;
    private static ModConfigSpec.IntValue hazardEntities;
    private static ModConfigSpec.IntValue hazardDamage;
    private static ModConfigSpec.IntValue hazardRadius;
    private static ModConfigSpec.BooleanValue meteor;
    private static ModConfigSpec.BooleanValue meteorBlocks;
    private static ModConfigSpec.BooleanValue meteorPlayers;
    private static ModConfigSpec.BooleanValue meteorFire;
    private static ModConfigSpec.IntValue meteorMaxBlocks;
    private static ModConfigSpec.IntValue meteorEntities;
    private static ModConfigSpec.IntValue meteorDamage;
    private static ModConfigSpec.BooleanValue scorch;
    private static ModConfigSpec.BooleanValue scorchPlayers;
    private static ModConfigSpec.BooleanValue erosion;
    private static ModConfigSpec.IntValue scorchTargets;
    private static ModConfigSpec.IntValue difficulty;
    private static ModConfigSpec.ConfigValue<List<? extends String>> materialOverrides;
    private PortInstabilityConfig() {}
    /**
     * Each push is matched by a pop before the next section starts. Without it, later keys would
     * nest under the earlier section. Keys such as "enabled", "max_loaded_chunks" and
     * "max_damaged_entities" repeat across sections and are told apart only by their section path,
     * for example instability.enabled versus instability_decay.enabled.
     */
    public static void define(ModConfigSpec.Builder b) {
        b.push("instability");
        enabled = b.comment("Run implemented instability providers. Saved scores and plans remain unchanged when disabled.").define("enabled", true);
        // Stored as the raw index 0 to 3 with default 2, not as a multiplier;
        // instabilityDifficulty returns this index unchanged.
        difficulty = b.comment("Legacy instability difficulty: 0=quarter, 1=half, 2=normal, 3=1.75x; saved scores stay unchanged.").defineInRange("difficulty", 2, 0, 3);
        worldMutation = b.comment("Allow implemented instability providers to change blocks, as in 1.21.1.").define("world_mutation", true);
        // The lower bound equals the default of 20, so this value can only be raised, up to 1200
        // ticks.
        cooldown = b.defineInRange("cooldown_ticks", 20, 20, 1200);
        ages = b.defineInRange("max_ages_per_tick", 4, 1, 16);
        providers = b.defineInRange("max_providers_per_age", 2, 1, 16);
        actions = b.defineInRange("max_actions_per_age", 1, 1, 16);
        level = b.defineInRange("max_effect_level", 3, 1, 16);
        chunks = b.defineInRange("max_loaded_chunks", 16, 1, 64);
        // The validator accepts any string Identifier.tryParse can read, so both "poison" and
        // "rivencraft:poison" pass. The "poison" supplier is the value offered for a new list
        // element, while the default list itself is empty. A bare path only matches providers in
        // the rivencraft namespace, as instabilityProviderEnabled shows.
        disabledProviders = b.comment("Disable particular providers without changing saved selections. Accepts poison or rivencraft:poison.")
            .defineListAllowEmpty("disabled_providers", List.of(), () -> "poison", v ->
                v instanceof String s && Identifier.tryParse(s) != null);
        b.pop();
        b.push("instability_status_effects");
        status = b.define("enabled", true);
        players = b.comment("Affect Survival/Adventure players; Creative and Spectator remain exempt.").define("affect_players", true);
        nonplayers = b.define("affect_nonplayers", true);
        hostiles = b.define("buff_hostiles", true);
        active = b.defineInRange("max_active_per_age", 32, 1, 128);
        candidates = b.defineInRange("max_candidates_per_attempt", 8, 1, 16);
        // The default of 200 is also the upper bound, so this value can only be lowered, down to
        // 20 ticks.
        duration = b.defineInRange("max_duration_ticks", 200, 20, 200);
        b.pop();
        b.push("instability_decay");
        decay = b.comment("Allow colored decay in loaded Ages. Also requires instability.world_mutation.").define("enabled", true);
        // The upper bound of 6 matches the six neighbouring positions a block has.
        decayAttempts = b.comment("Maximum six-neighbor conversion attempts per provider call; at most one block changes.")
            .defineInRange("max_attempts_per_call", 4, 1, 6);
        b.pop();
        b.push("instability_hazards");
        hazards = b.comment("Run Legacy lightning and explosion cards in loaded Ages.").define("enabled", true);
        hazardBlocks = b.comment("Allow block destruction; also requires world_mutation and mobGriefing.").define("block_damage", true);
        hazardPlayers = b.comment("Allow damage to Survival/Adventure players.").define("player_damage", true);
        hazardFire = b.comment("Allow ignition where the vanilla fire-spread rule permits it.").define("fire", true);
        // The default of 20 is also the minimum gap; the maximum is 12000 ticks.
        hazardInterval = b.defineInRange("minimum_gap_ticks", 20, 20, 12000);
        hazardChunks = b.defineInRange("max_loaded_chunks", 81, 1, 169);
        // These three hazard limits allow 0, unlike the tick-budget ranges above, which start at
        // 1.
        hazardMaxBlocks = b.defineInRange("max_explosion_blocks", 16, 0, 64);
        hazardEntities = b.defineInRange("max_damaged_entities", 8, 0, 32);
        hazardDamage = b.defineInRange("max_entity_damage", 12, 0, 40);
        // The range is 1 to 3 and the default sits at the top, so the radius can only be reduced.
        hazardRadius = b.comment("Legacy strength 3, bounded to one already-loaded chunk.").defineInRange("explosion_radius", 3, 1, 3);
        b.pop();
        b.push("instability_meteor");
        meteor = b.comment("Run the active Legacy meteor card in loaded Ages.").define("enabled", true);
        meteorBlocks = b.comment("Allow impact block destruction; also requires world_mutation and mobGriefing.").define("block_damage", true);
        meteorPlayers = b.comment("Allow impacts to hurt Survival/Adventure players.").define("player_damage", true);
        meteorFire = b.comment("Allow impact fire where the vanilla fire-spread rule permits it.").define("fire", true);
        // Like the hazard limits, these meteor limits accept 0.
        meteorMaxBlocks = b.defineInRange("max_impact_blocks", 24, 0, 64);
        meteorEntities = b.defineInRange("max_damaged_entities", 8, 0, 32);
        meteorDamage = b.defineInRange("max_entity_damage", 12, 0, 40);
        b.pop();
        b.push("instability_scorching");
        scorch = b.comment("Run Legacy's active burning card on sky-exposed entities.").define("enabled", true);
        scorchPlayers = b.comment("Allow burning on Survival/Adventure players.").define("affect_players", true);
        // A value of 0 is allowed here.
        scorchTargets = b.defineInRange("max_targets_per_pass", 4, 0, 16);
        b.pop();
        b.push("instability_erosion");
        erosion = b.comment("Enable Legacy's dormant erosion effect for testing; no saved card is added.",
            "Ages with a score of at least 10000 can spread adjacent source fluid into one eligible block per pass.").define("enabled", true);
        b.pop();
        b.push("instability_modded_materials");
        // Entries are checked one by one by validMaterialOverride. The empty default means no
        // overrides apply.
        materialOverrides = b.comment("Recognized ores, mineral blocks and source fluids from installed mods are scored automatically.",
                "Optional exact modid:block_id=points overrides; zero excludes a block. No content mod is required.")
            .defineListAllowEmpty("block_weight_overrides", List.of(), () -> "examplemod:rare_ore=4000",
                PortInstabilityConfig::validMaterialOverride);
        b.pop();
    }
    /**
     * Splits at the last '=', so the id part is everything before it and the weight is everything
     * after it. A separator index below 1 rejects both a missing '=' (index -1) and an empty id
     * (index 0). Example: "examplemod:rare_ore=4000" splits into id examplemod:rare_ore and weight
     * 4000 and is accepted. "rare_ore=4000" fails the colon test, and "minecraft:stone=5" fails
     * the namespace test.
     */
    private static boolean validMaterialOverride(Object value) {
        if (!(value instanceof String s)) return false;
        int separator = s.lastIndexOf('=');
        if (separator < 1) return false;
        Identifier id = Identifier.tryParse(s.substring(0, separator));
        // The explicit colon check rejects bare paths even when tryParse could read them. Ids in
        // the minecraft and rivencraft namespaces cannot be overridden here.
        if (id == null || !s.substring(0, separator).contains(":")
                || id.getNamespace().equals("minecraft") || id.getNamespace().equals("rivencraft")) return false;
        try {
            // A non-numeric or out-of-int weight throws NumberFormatException and is rejected by
            // the catch below.
            int weight = Integer.parseInt(s.substring(separator + 1));
            // The weight must be between 0 and 100000, inclusive at both ends; 0 is kept because
            // it excludes a block.
            return weight >= 0 && weight <= 100000;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
    public static int instabilityDifficulty() { return difficulty.get(); }
    /**
     * Returns the raw "modid:block_id=points" strings; splitting them into id and weight is left
     * to the caller.
     */
    public static List<? extends String> moddedMaterialOverrides() { return materialOverrides.get(); }

    public static boolean scorchEnabled() { return scorch.get(); }
    public static boolean scorchPlayers() { return scorchPlayers.get(); }
    public static int scorchMaxTargets() { return scorchTargets.get(); }
    public static boolean erosionEnabled() { return erosion.get(); }
    public static boolean meteorEnabled() { return meteor.get(); }
    public static boolean meteorBlockDamage() { return meteorBlocks.get(); }
    public static boolean meteorPlayerDamage() { return meteorPlayers.get(); }
    public static boolean meteorFire() { return meteorFire.get(); }
    public static int meteorMaxBlocks() { return meteorMaxBlocks.get(); }
    public static int meteorMaxEntities() { return meteorEntities.get(); }
    public static int meteorMaxDamage() { return meteorDamage.get(); }
    public static boolean hazardsEnabled() { return hazards.get(); }
    public static boolean hazardsBlockDamage() { return hazardBlocks.get(); }
    public static boolean hazardsPlayerDamage() { return hazardPlayers.get(); }
    public static boolean hazardsFire() { return hazardFire.get(); }
    public static int hazardsMinInterval() { return hazardInterval.get(); }
    public static int hazardsMaxChunks() { return hazardChunks.get(); }
    public static int hazardsMaxBlocks() { return hazardMaxBlocks.get(); }
    public static int hazardsMaxEntities() { return hazardEntities.get(); }
    public static int hazardsMaxDamage() { return hazardDamage.get(); }
    public static int hazardsExplosionRadius() { return hazardRadius.get(); }
    public static boolean instabilityWorldMutation() { return worldMutation.get(); }
    public static boolean decayEnabled() { return decay.get(); }
    public static int decayMaxAttempts() { return decayAttempts.get(); }
    public static boolean instabilityEnabled() { return enabled.get(); }
    /**
     * Returns true unless some list entry matches. An entry matches either the full
     * "namespace:path" text of id or, only when id is in the rivencraft namespace, its bare path.
     * Example: rivencraft:poison is disabled by "poison" or "rivencraft:poison", but
     * othermod:poison only by "othermod:poison". An empty list enables every provider.
     */
    public static boolean instabilityProviderEnabled(Identifier id) {
        return disabledProviders.get().stream().noneMatch(value -> value.equals(id.toString())
            || id.getNamespace().equals("rivencraft") && value.equals(id.getPath()));
    }
    /**
     * Bounded to 20 to 1200 by define.
     */
    public static int instabilityCooldown() { return cooldown.get(); }
    public static int instabilityMaxAges() { return ages.get(); }
    public static int instabilityMaxProviders() { return providers.get(); }
    public static int instabilityMaxActions() { return actions.get(); }
    /**
     * Bounded to 1 to 16 by define, default 3.
     */
    public static int instabilityMaxLevel() { return level.get(); }
    public static int instabilityMaxChunks() { return chunks.get(); }
    public static boolean statusEffectsEnabled() { return status.get(); }
    public static boolean statusEffectsPlayers() { return players.get(); }
    public static boolean statusEffectsNonplayers() { return nonplayers.get(); }
    public static boolean statusEffectsHostiles() { return hostiles.get(); }
    public static int statusEffectsMaxActive() { return active.get(); }
    public static int statusEffectsMaxCandidates() { return candidates.get(); }
    public static int statusEffectsMaxDuration() { return duration.get(); }
}
