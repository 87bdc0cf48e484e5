package net.priredor.rivencraft.age;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Debug commands that each build a fixed writing list, check invariants of PortDayCycle and
 * PortCelestialBody against it, and only then create the age from that writing. Any failed check
 * aborts before anything is created.
 */
public final class PortAgeCommands {
    /**
     * Builds a flat age whose sky is left for resolve to complete from the seed. Checks seeds 0 to
     * 255 first, so a change to completion shows up here even when the given seed looks fine.
     */
    private static int createCompletedSky(CommandContext<CommandSourceStack> context, String skyTail) {
        try {
            verifyRandomSkyColors();
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            // Collected into a mutable list because an optional sky entry may be appended below.
            List<Identifier> writing = Stream.of("terrain/flat", "lighting/normal", "weather/off").map(id)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            if (skyTail != null) {
                // Used only to validate the name: an unknown style throws
                // IllegalArgumentException, which is reported as a command failure. The enum is
                // looked up upper-case and the identifier path is lower-case, both under
                // Locale.ROOT so the user's locale cannot change the casing.
                PortSkyStyle.valueOf(skyTail.toUpperCase(java.util.Locale.ROOT));
                writing.add(id.apply("sky/" + skyTail.toLowerCase(java.util.Locale.ROOT)));
            }
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            // Every compile and resolve in this call shares this one tick origin, so the equality
            // checks compare like with like.
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle completed = PortDayCycle.resolve(writing, seed, origin);
            // A value of -1 means no empty-sky seed has been found yet.
            int zero = -1;
            boolean sunOnly = false, moonOnly = false, pair = false;
            // Each seed must complete to at most three suns and three moons and be authored. It
            // must also resolve the same with an empty list as with the non-celestial writing, so
            // those entries cannot affect completion. Across the scan, an empty, a sun-only, a
            // moon-only and a mixed sky must each occur at least once.
            for (int candidate = 0; candidate < 256; candidate++) {
                PortDayCycle choice = PortDayCycle.resolve(List.of(), candidate, origin);
                long suns = choice.bodies().stream().filter(body -> body.kind() == 1).count();
                // Any body whose kind is not 1 is counted as a moon.
                long moons = choice.bodies().size() - suns;
                if (suns > 3 || moons > 3 || !choice.authored()
                        || !choice.equals(PortDayCycle.resolve(writing, candidate, origin)))
                    throw new IllegalStateException("Missing-celestial completion bounds/determinism failed");
                if (suns == 0 && moons == 0) {
                    zero = zero < 0 ? candidate : zero;
                    // An empty completion must report body mode 3 without custom light.
                    if (choice.bodyMode() != 3 || choice.customLight())
                        throw new IllegalStateException("Empty sky incorrectly acquires a hidden native pair");
                }
                sunOnly |= suns > 0 && moons == 0;
                moonOnly |= moons > 0 && suns == 0;
                pair |= suns > 0 && moons > 0;
            }
            // When a celestial entry is written explicitly, resolve must add nothing beyond what
            // compile gives.
            for (String explicit : List.of("celestial/sun", "celestial/moon", "celestial/normal_time")) {
                List<Identifier> one = List.of(id.apply(explicit));
                if (!PortDayCycle.resolve(one, seed, origin).equals(PortDayCycle.compile(one, seed, origin)))
                    throw new IllegalStateException("Explicit controller gained additional bodies");
            }
            // An unauthored profile carrying only period and stopped_time must decode to NATIVE.
            PortDayCycle legacy = PortDayCycle.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE,
                    com.google.gson.JsonParser.parseString("{\"authored\":false,\"period\":1,\"stopped_time\":0}"))
                    .getOrThrow();
            if (zero < 0 || !sunOnly || !moonOnly || !pair || !legacy.equals(PortDayCycle.NATIVE))
                throw new IllegalStateException("Completion coverage/old-profile default failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), completed);
            // Copied because zero is reassigned in the loop and so cannot be captured by the
            // lambda.
            int empty = zero;
            context.getSource().sendSuccess(() -> Component.literal("Completed sky; sample zero-body seed=" + empty), false);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Checks that random bodies are deterministic per seed, within bounds, and unaffected by
     * unrelated entries.
     */
    private static int createRandomCelestialsAge(CommandContext<CommandSourceStack> context) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            // The sun is listed twice, and the check below requires its first and third bodies to
            // differ, so a repeated entry must not repeat its body.
            List<Identifier> writing = Stream.of("celestial/sun", "celestial/moon", "celestial/sun", "weather/off",
                    "lighting/normal", "terrain/flat").map(id).toList();
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            // Unrelated entries are placed ahead of the same writing. The random bodies must not
            // change, so their rolls may depend only on the celestial entries.
            java.util.ArrayList<Identifier> unrelated = new java.util.ArrayList<>(Stream.of("weather/off", "sky/overworld",
                    "terrain/flat", "number/10", "color/red", "lighting/ambient_color").map(id).toList());
            unrelated.addAll(writing);
            if (!PortAuthoredWriting.supports(writing) || cycle.bodies().size() != 3
                    || cycle.bodies().get(0).equals(cycle.bodies().get(2))
                    || !cycle.equals(PortDayCycle.compile(writing, seed, origin))
                    || !cycle.bodies().equals(PortDayCycle.compile(unrelated, seed, origin).bodies()))
                throw new IllegalStateException("Random body determinism/independence failed");
            // A lone sun must roll the same body as the first sun in the full writing.
            PortDayCycle sunOnly = PortDayCycle.compile(List.of(id.apply("celestial/sun")), seed, origin);
            PortDayCycle moonOnly = PortDayCycle.compile(List.of(id.apply("celestial/moon")), seed, origin);
            if (sunOnly.bodies().size() != 1 || moonOnly.bodies().size() != 1
                    || !sunOnly.bodies().getFirst().equals(cycle.bodies().getFirst())
                    || moonOnly.bodies().getFirst().kind() != 2)
                throw new IllegalStateException("Standalone bare body compilation failed");
            int stationary = 0, orbiting = 0, clockwise = 0, counterclockwise = 0;
            // Bounds over 128 seeds: period is 0 (stationary) or in [0.2, 2.0], size is in [0.75,
            // 1.75), bearing is in [0, 360), phase tick is in [0, 24000), and color fits 24-bit
            // RGB. Both stationary and orbiting bodies, and both directions, must appear.
            for (int candidate = 0; candidate < 128; candidate++) {
                PortDayCycle pool = PortDayCycle.compile(writing, candidate, origin);
                for (PortCelestialBody orbit : pool.bodies()) {
                    if (orbit.period() == 0) stationary++; else orbiting++;
                    if (orbit.clockwise()) clockwise++; else counterclockwise++;
                    if ((orbit.period() != 0 && (orbit.period() < 0.2 || orbit.period() > 2.0))
                            || orbit.size() < .75F || orbit.size() >= 1.75F
                            || orbit.bearing() < 0 || orbit.bearing() >= 360
                            || orbit.phaseTick() < 0 || orbit.phaseTick() >= 24_000
                            || orbit.color() < 0 || orbit.color() > 0xffffff)
                        throw new IllegalStateException("Random body bounds failed");
                }
            }
            if (stationary == 0 || orbiting == 0 || clockwise == 0 || counterclockwise == 0)
                throw new IllegalStateException("Random body pool coverage failed");
            // A modifier before the sun turns it into the explicit controller. No random body is
            // added, the sun size becomes .5, the period stays 1 and the bearing stays -1.
            PortDayCycle explicitController = PortDayCycle.compile(List.of(id.apply("size/small"),
                    id.apply("celestial/sun")), seed, origin);
            PortDayCycle normalTime = PortDayCycle.compile(List.of(PortDayCycle.NORMAL_TIME), seed, origin);
            if (!explicitController.bodies().isEmpty() || explicitController.sunSize() != .5F
                    || explicitController.period() != 1 || explicitController.bearing() != -1
                    || !normalTime.bodies().isEmpty() || normalTime.period() != 1 || normalTime.sunSize() != 1)
                throw new IllegalStateException("Explicit/Normal Time default changed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Same eclipse fixture without an added sky style.
     */
    private static int createEclipseAge(CommandContext<CommandSourceStack> context) { return createEclipseAge(context, null); }
    private static int createEclipseAge(CommandContext<CommandSourceStack> context, String skyTail) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            // The mode selects one of five fixed sun/moon layouts. Anything else is rejected
            // before any writing is built.
            String fixture = StringArgumentType.getString(context, "mode");
            if (!java.util.Set.of("aligned", "partial", "clear", "below", "moving").contains(fixture))
                throw new IllegalArgumentException("Use aligned, partial, clear, below or moving");
            long seed = LongArgumentType.getLong(context, "seed");
            ServerLevel level = context.getSource().getServer().overworld();
            long origin = PortDayCycle.nativeTicks(level);
            java.util.ArrayList<Identifier> writing = new java.util.ArrayList<>();
            // Modifiers attach to the next celestial entry. Aligned puts a large sun and a large
            // moon both at zenith. Clear moves the moon to nadir, below puts both at nadir, moving
            // gives the moon period/half, and partial adds number entries around the sun's phase
            // and size.
            writing.add(id.apply("period/zero"));
            if (fixture.equals("partial")) writing.add(id.apply("number/13"));
            writing.add(id.apply(fixture.equals("below") ? "phase/nadir" : "phase/zenith"));
            if (fixture.equals("partial")) writing.addAll(Stream.of("number/24", "size/large").map(id).toList());
            writing.addAll(Stream.of("number/24", "color/red", "celestial/sun", fixture.equals("moving") ? "period/half" : "period/zero")
                    .map(id).toList());
            writing.add(id.apply(fixture.equals("below") || fixture.equals("clear") ? "phase/nadir" : "phase/zenith"));
            if (fixture.equals("partial")) writing.add(id.apply("number/24"));
            writing.addAll(Stream.of("size/large", "celestial/moon", "weather/off", "lighting/normal", "terrain/flat")
                    .map(id).toList());
            if (skyTail != null) {
                PortSkyStyle.valueOf(skyTail.toUpperCase(java.util.Locale.ROOT));
                writing.add(id.apply("sky/" + skyTail.toLowerCase(java.util.Locale.ROOT)));
            }
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            List<PortCelestialBody> bodies = cycle.bodies();
            float eclipse = PortCelestialBody.eclipseAt(bodies, origin);
            // Because && binds tighter than ||, each fixture's expectation stands alone. Aligned
            // and moving need full overlap with body light .15, partial needs overlap strictly
            // between 0 and 1, and clear and below need none.
            if (!PortAuthoredWriting.supports(writing)
                    || (fixture.equals("aligned") || fixture.equals("moving"))
                    && (Math.abs(eclipse - 1) > .0001F || Math.abs(cycle.bodyLight(origin) - .15F) > .0001F)
                    || fixture.equals("partial") && !(eclipse > 0 && eclipse < 1)
                    || (fixture.equals("clear") || fixture.equals("below")) && eclipse != 0)
                throw new IllegalStateException("Eclipse fixture failed: " + fixture);
            PortCelestialBody sun = bodies.get(0), moon = bodies.get(1);
            // A body never eclipses itself. The fully eclipsed sun tints to 0xfccccc while the
            // moon gives 0. In moving mode, the overlap must have dropped by 100 ticks later and
            // be gone by 800 ticks.
            if (sun.eclipse(List.of(sun, sun), origin) != 0 || sun.eclipseColor(1) != 0xfccccc
                    || moon.eclipseColor(1) != 0
                    || fixture.equals("moving") && (PortCelestialBody.eclipseAt(bodies, origin + 100)
                    >= eclipse || PortCelestialBody.eclipseAt(bodies, origin + 800) != 0))
                throw new IllegalStateException("Eclipse color/movement invariant failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            context.getSource().sendSuccess(() -> Component.literal("Eclipse fixture " + fixture
                    + " overlap=" + eclipse + " bodyLight=" + cycle.bodyLight(origin)
                    + " skyShade=" + (1 - .65F * eclipse)), false);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Checks that three bodies keep their own modifiers, and also checks the body limit, modifier
     * reset, paired expansion, light aggregation and the codec round trip.
     */
    private static int createMultiBodyAge(CommandContext<CommandSourceStack> context) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            List<Identifier> writing = Stream.of(
                    "period/zero", "phase/zenith", "size/large", "number/24", "color/red", "celestial/sun",
                    "period/zero", "phase/nadir", "size/small", "number/24", "color/blue", "celestial/moon",
                    "period/half", "phase/rising", "angle/east", "direction/counterclockwise", "number/12",
                    "color/green", "celestial/sun", "weather/off", "lighting/normal", "terrain/flat").map(id).toList();
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            List<PortCelestialBody> bodies = cycle.bodies();
            // The expected values put number/24 on a channel at 0xf0 (240) and number/12 at 0x78
            // (120). Large, small and default sizes are 2.0, 0.5 and 1.0, and angle/east is
            // bearing 90.
            if (!PortAuthoredWriting.supports(writing) || bodies.size() != 3
                    || bodies.get(0).kind() != 1 || bodies.get(0).color() != 0xf00000
                    || bodies.get(0).size() != 2.0F
                    || bodies.get(1).kind() != 2 || bodies.get(1).color() != 0x00f0
                    || bodies.get(1).size() != 0.5F
                    || bodies.get(2).color() != 0x7800 || bodies.get(2).size() != 1.0F
                    || bodies.get(2).bearing() != 90 || Math.abs(bodies.get(2).angle(origin + 100) + 93.0F) > .001F
                    || cycle.bodyLight(origin) != 1.0F)
                throw new IllegalStateException("Independent body fixture failed");
            // Ten Normal Time entries expand to 20 bodies and must still be valid. One more sun on
            // top of them must make the writing invalid.
            List<Identifier> atLimit = new java.util.ArrayList<>();
            for (int index = 0; index < 10; index++) atLimit.add(PortDayCycle.NORMAL_TIME);
            PortDayCycle fullPool = PortDayCycle.compile(atLimit, seed, origin);
            if (!PortDayCycle.validWriting(atLimit) || fullPool.bodies().size() != 20)
                throw new IllegalStateException("Body limit rejected valid writing");
            List<Identifier> overfull = new java.util.ArrayList<>(atLimit);
            overfull.add(id.apply("celestial/sun"));
            if (PortDayCycle.validWriting(overfull)) throw new IllegalStateException("Body limit not enforced");
            // Modifiers apply to one body only. The moon after the colored sun must be back to
            // color -1 and size 1. Normal Time expands to a pair 180 degrees apart.
            PortDayCycle resetPattern = PortDayCycle.compile(Stream.of("number/24", "color/red", "size/large",
                    "celestial/sun", "size/normal", "celestial/moon", "celestial/normal_time").map(id).toList(), seed, origin);
            List<PortCelestialBody> resetBodies = resetPattern.bodies();
            if (resetBodies.size() != 4 || resetBodies.get(1).color() != -1 || resetBodies.get(1).size() != 1
                    || resetBodies.get(2).color() != -1 || resetBodies.get(3).size() != 1
                    || Math.abs(Math.abs(resetBodies.get(2).angle(origin) - resetBodies.get(3).angle(origin)) - 180) > .001F)
                throw new IllegalStateException("Body modifier reset/paired expansion failed");
            PortDayCycle moonPair = PortDayCycle.compile(Stream.of("period/zero", "phase/zenith", "celestial/moon",
                    "period/zero", "phase/zenith", "celestial/moon").map(id).toList(), seed, origin);
            PortDayCycle sunPair = PortDayCycle.compile(Stream.of("period/zero", "phase/zenith", "celestial/sun",
                    "period/zero", "phase/zenith", "celestial/sun").map(id).toList(), seed, origin);
            // Two moons at zenith must combine to .36 light, while two suns stay at 1.
            if (Math.abs(moonPair.bodyLight(origin) - .36F) > .0001F || sunPair.bodyLight(origin) != 1)
                throw new IllegalStateException("Multi-body light aggregation failed");
            // Encoding and then decoding must give back an equal cycle, bodies included.
            com.google.gson.JsonElement encoded = PortDayCycle.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, cycle)
                    .getOrThrow();
            if (!cycle.equals(PortDayCycle.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, encoded).getOrThrow()))
                throw new IllegalStateException("Body profile codec round trip failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
}
