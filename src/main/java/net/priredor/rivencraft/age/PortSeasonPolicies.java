/*
 * Stores one season policy per dimension in server saved data and picks a policy for a new age
 * from its pages and seed. Policies are kept in a map that is loaded and saved through one codec
 * and fetched from the overworld's data storage. Cave ages are always treated as having no
 * seasons. A season page decides the mode when one is present. Otherwise a seeded weighted choice
 * is made, but only when Serene Seasons is installed.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persisted season policies, keyed by dimension. */
public final class PortSeasonPolicies extends SavedData {
    public enum Mode {
        NO_SEASONS, SEASONS, ETERNAL_WINTER, ETERNAL_SUMMER, ETERNAL_FALL, ETERNAL_SPRING;
        /**
         * True only for the four ETERNAL_* modes, which fix a single season instead of cycling.
         */
        public boolean eternal() { return this != NO_SEASONS && this != SEASONS; }
    }
    /**
     * authored is true when the mode came from a season page or from cave terrain, and false for
     * the stored default or a random pick.
     */
    public record Policy(Mode mode, boolean authored) {
        static final Codec<Policy> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.xmap(Mode::valueOf, Enum::name).fieldOf("mode").forGetter(Policy::mode),
            Codec.BOOL.fieldOf("authored").forGetter(Policy::authored)).apply(i, Policy::new));
    }
    /**
     * Saved as a map under "ages" from dimension id to policy. A fresh instance starts empty, and
     * encoding writes an immutable copy of the live map.
     */
    private static final SavedDataType<PortSeasonPolicies> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("rivencraft", "season_policies"), () -> new PortSeasonPolicies(Map.of()),
        Codec.unboundedMap(Identifier.CODEC, Policy.CODEC).fieldOf("ages").codec().xmap(PortSeasonPolicies::new, data -> Map.copyOf(data.policies)));
    private final Map<Identifier, Policy> policies = new HashMap<>();
    private PortSeasonPolicies(Map<Identifier, Policy> values) { policies.putAll(values); }
    /**
     * Always kept in the overworld's storage, so every dimension on a server shares one instance.
     */
    public static PortSeasonPolicies get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }
    /** Stored policy for one dimension, or null. */
    Policy snapshot(Identifier dimension) { return policies.get(dimension); }
    /** Adds or removes one dimension's season policy. */
    void put(Identifier dimension, Policy policy) {
        if (policy == null) policies.remove(dimension);
        else policies.put(dimension, policy);
        // Marks the data changed so the next world save writes it out.
        setDirty();
    }
    public Policy forLevel(ServerLevel level) {
        // A cave-terrain age gets an authored NO_SEASONS policy even when a different policy is
        // stored for it.
        if (level instanceof PortAgeLevel age && age.caveTerrain()) return new Policy(Mode.NO_SEASONS, true);
        // A dimension with nothing stored gets unauthored SEASONS. The fallback is built on every
        // call, even when it is not used.
        return policies.getOrDefault(level.dimension().identifier(), new Policy(Mode.SEASONS, false));
    }
    public static Mode forPage(Identifier id) {
        if (!id.getNamespace().equals("rivencraft") || !id.getPath().startsWith("season/")) return null;
        // substring(7) removes the seven-character "season/" prefix. For example,
        // rivencraft:season/eternal_winter gives ETERNAL_WINTER, and an unknown suffix makes
        // valueOf throw, which is turned into null.
        try { return Mode.valueOf(id.getPath().substring(7).toUpperCase(java.util.Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return null; }
    }
    /** Cave terrain forces no seasons, then an authored season page wins; otherwise selection requires installed Serene Seasons. */
    static Policy select(List<Identifier> pages, long seed, PortAgeTerrain terrain, boolean seasonsInstalled) {
        return select(pages, seed, terrain, seasonsInstalled, PortRandomPagePolicy.UNRESTRICTED);
    }
    static Policy select(List<Identifier> pages, long seed, PortAgeTerrain terrain, boolean seasonsInstalled, PortRandomPagePolicy policy) {
        if (terrain == PortAgeTerrain.CAVE) return new Policy(Mode.NO_SEASONS, true);
        Mode written = null;
        // Each season page overwrites the last one, so the last season page in list order decides
        // the mode.
        for (Identifier page : pages) if (forPage(page) != null) written = forPage(page);
        if (written != null) {
            // Only a NO_SEASONS page may be used without Serene Seasons. Any other season page is
            // rejected with an exception.
            if (!seasonsInstalled && written != Mode.NO_SEASONS)
                throw new IllegalArgumentException("Seasonal pages require Serene Seasons");
            return new Policy(written, true);
        }
        // With no season page and no Serene Seasons, null is returned and no policy is chosen.
        if (!seasonsInstalled) return null;
        List<PortRankedChoice.Option<Mode>> modes = List.of(new PortRankedChoice.Option<>(Mode.SEASONS, 1),
                new PortRankedChoice.Option<>(Mode.NO_SEASONS, 2), new PortRankedChoice.Option<>(Mode.ETERNAL_WINTER, 3),
                new PortRankedChoice.Option<>(Mode.ETERNAL_SUMMER, 3), new PortRankedChoice.Option<>(Mode.ETERNAL_FALL, 3),
                new PortRankedChoice.Option<>(Mode.ETERNAL_SPRING, 3));
        // The Random is seeded from the age seed XORed with a fixed salt, so the same seed always
        // picks the same mode. The page policy filters the ranked options, using a rivencraft
        // season page id for each option and a NO_SEASONS option as the fallback.
        Mode mode = PortRankedChoice.choose(new Random(seed ^ 0x5e45_0a5e_5eed_21L),
                policy.required(modes, option -> PortRandomPagePolicy.page("season", option.value()),
                        new PortRankedChoice.Option<>(Mode.NO_SEASONS, 2)));
        return new Policy(mode, false);
    }
}
