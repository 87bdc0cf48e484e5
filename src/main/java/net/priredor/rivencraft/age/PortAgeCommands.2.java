package net.priredor.rivencraft.age;

import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.priredor.rivencraft.writing.PortAuthoredTerrainSelection;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;

/**
 * Builds fixture ages from fixed page lists. Every invariant check runs before
 * RuntimeAgeBackend.create, so a failed check reports an error and leaves no age behind.
 */
public final class PortAgeCommands {
    /**
     * A number below zero means no number page is written.
     */
    private static int createSizeAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            pages.add(id.apply("period/zero"));
            pages.add(id.apply("phase/zenith"));
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("size/" + StringArgumentType.getString(context, "size")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("lighting/normal", "weather/off", "terrain/flat")
                .map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long now = PortDayCycle.nativeTicks(server.overworld());
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported size fixture writing");
            }
            for (var expected : Map.of("small", 0.5F, "normal", 1.0F, "large", 2.0F).entrySet()) {
                PortDayCycle probe = PortDayCycle.compile(List.of(
                    id.apply("size/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                // Each size word maps to a fixed sun size. A size page alone must leave ticks(now)
                // equal to now, so size never shifts time.
                if (probe.sunSize() != expected.getValue() || probe.ticks(now) != now) {
                    throw new IllegalStateException("Size mapping changed cycle timing");
                }
            }
            for (int value = 0; value <= 24; value++) {
                PortDayCycle probe = PortDayCycle.compile(List.of(id.apply("number/" + value),
                    id.apply("size/large"), PortDayCycle.NORMAL_TIME), seed, now);
                // Number pages run from 0 to 24 and must override size/large, giving 0.25 plus
                // 2.75/24 per step. For example, 0 gives 0.25, 12 gives 1.625 and 24 gives 3.0.
                // The extra endpoint checks pin the formula itself, so the float comparison cannot
                // drift together with the code it tests.
                float expected = (float) (0.25 + value * 0.11458333333333333);
                if (probe.sunSize() != expected
                    || value == 0 && expected != 0.25F
                    || value == 12 && expected != 1.625F
                    || value == 24 && expected != 3.0F) {
                    throw new IllegalStateException("Numeric size override failed");
                }
            }
            // Saved JSON without a size field must decode equal to the seven-argument constructor.
            // This keeps ages stored before sizes existed loading the same.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":1,\"stopped_time\":0,"
                    + "\"origin_tick\":100,\"phase_tick\":6000,\"clockwise\":false,"
                    + "\"bearing\":90}")).getOrThrow();
            if (!old.equals(new PortDayCycle(true, 1.0, 0, 100L, 6000, false, 90))) {
                throw new IllegalStateException("Old cycle size fallback failed");
            }
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            PortEnvironmentSelection appearance =
                PortEnvironmentSelection.resolve(pages, seed, PortAgeTerrain.FLAT);
            // Size pages are only checked against the overworld sky. Any other resolved style
            // stops creation.
            if (appearance.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Sized celestial selected an incompatible sky");
            }
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, appearance.weather(),
                appearance.lighting(), appearance.sky(), PortAgeColors.compile(pages, seed),
                cycle);
            // The probe's result becomes the command result, so a loaded age that fails its clock
            // checks still throws from here.
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int createAngleAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            pages.add(id.apply("period/zero"));
            pages.add(id.apply("phase/rising"));
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("angle/" + StringArgumentType.getString(context, "bearing")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("sky/overworld", "lighting/normal", "weather/off",
                "terrain/flat").map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long now = PortDayCycle.nativeTicks(server.overworld());
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported angle fixture writing");
            }
            for (var expected : Map.of("north", 0, "east", 90, "south", 180, "west", 270)
                .entrySet()) {
                PortDayCycle probe = PortDayCycle.compile(List.of(
                    id.apply("angle/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                // Each compass word maps to a fixed bearing. An angle page must never change the
                // tick projection.
                if (probe.bearing() != expected.getValue() || probe.ticks(now) != now) {
                    throw new IllegalStateException("Angle mapping changed cycle timing");
                }
            }
            for (int value = 0; value <= 24; value++) {
                PortDayCycle probe = PortDayCycle.compile(List.of(id.apply("number/" + value),
                    id.apply("angle/west"), PortDayCycle.NORMAL_TIME), seed, now);
                // Each number step turns the bearing by 15 degrees, wrapped to below 360, and
                // overrides angle/west. For example, 6 gives 90 and 24 gives 0.
                if (probe.bearing() != value * 15 % 360) {
                    throw new IllegalStateException("Numeric angle override failed");
                }
            }
            // Saved JSON without a bearing must decode equal to the six-argument constructor.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":1,\"stopped_time\":0,"
                    + "\"origin_tick\":100,\"phase_tick\":6000,\"clockwise\":false}")).getOrThrow();
            if (!old.equals(new PortDayCycle(true, 1.0, 0, 100L, 6000, false))) {
                throw new IllegalStateException("Old cycle bearing fallback failed");
            }
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, PortWeatherMode.OFF,
                PortLighting.NORMAL, PortSkyStyle.OVERWORLD, PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int createPhaseAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            pages.add(id.apply("period/" + StringArgumentType.getString(context, "length")));
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("phase/" + StringArgumentType.getString(context, "phase")));
            pages.add(id.apply("direction/" + StringArgumentType.getString(context, "direction")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("sky/overworld", "lighting/normal", "weather/off",
                "terrain/flat").map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long now = PortDayCycle.nativeTicks(server.overworld());
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported phase fixture writing");
            }
            for (var expected : Map.of("rising", 0, "zenith", 6000, "setting", 12000, "nadir", 18000)
                .entrySet()) {
                PortDayCycle forward = PortDayCycle.compile(List.of(
                    id.apply("phase/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                PortDayCycle reverse = PortDayCycle.compile(List.of(
                    id.apply("phase/" + expected.getKey()),
                    id.apply("direction/counterclockwise"), PortDayCycle.NORMAL_TIME), seed, now);
                PortDayCycle stopped = PortDayCycle.compile(List.of(id.apply("period/zero"),
                    id.apply("phase/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                // Each phase must hold at the current native tick, whatever that tick is. After
                // 1000 ticks, forward runs to phase+1000 and counterclockwise to phase-1000.
                // Rising reversed must give -1000, so ticks() must not wrap into 0..24000. A
                // period/zero cycle must stay on its phase even 123456 ticks later.
                if (forward.ticks(now) != expected.getValue()
                    || reverse.ticks(now) != expected.getValue()
                    || forward.ticks(now + 1000) != expected.getValue() + 1000
                    || reverse.ticks(now + 1000) != expected.getValue() - 1000
                    || stopped.ticks(now + 123456) != expected.getValue()) {
                    throw new IllegalStateException("Phase/direction fixture failed");
                }
            }
            // Saved JSON holding only authored, period and stopped_time must keep the defaults for
            // origin, phase, direction and bearing.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":0,\"stopped_time\":321}"))
                .getOrThrow();
            if (!old.equals(new PortDayCycle(true, 0.0, 321))) {
                throw new IllegalStateException("Old day-cycle defaults changed");
            }
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, PortWeatherMode.OFF,
                PortLighting.NORMAL, PortSkyStyle.OVERWORLD, PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int createDayCycleAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("period/" + StringArgumentType.getString(context, "length")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("lighting/normal", "weather/off", "terrain/flat").map(id)
                .toList());
            long seed = LongArgumentType.getLong(context, "seed");
            // This overload takes no current tick, unlike the now-anchored compile used by the
            // size, angle and phase fixtures.
            PortDayCycle cycle = PortDayCycle.compile(pages, seed);
            // The cycle must compile the same way twice from the same pages and seed. Age ticks
            // are native ticks divided by the period, so 12000 native ticks give 24000 at period
            // 0.5 and 6000 at period 2.0. A stopped cycle returns its stopped time for negative
            // and positive native ticks alike. period/half must be valid both alone and after
            // NORMAL_TIME.
            if (!PortAuthoredWriting.supports(pages)
                || !cycle.equals(PortDayCycle.compile(pages, seed))
                || new PortDayCycle(true, 0.5, 0).ticks(12000L) != 24000L
                || new PortDayCycle(true, 2.0, 0).ticks(12000L) != 6000L
                || new PortDayCycle(true, 0.0, 321).ticks(-123456L) != 321L
                || new PortDayCycle(true, 0.0, 321).ticks(123456L) != 321L
                || !PortDayCycle.validWriting(List.of(id.apply("period/half")))
                || !PortDayCycle.validWriting(List.of(PortDayCycle.NORMAL_TIME,
                    id.apply("period/half")))) {
                throw new IllegalStateException("Day cycle fixture failed");
            }
            MinecraftServer server = context.getSource().getServer();
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            PortEnvironmentSelection appearance =
                PortEnvironmentSelection.resolve(pages, seed, PortAgeTerrain.FLAT);
            // These pages carry no sky page, so resolution must still fall back to the overworld
            // sky.
            if (appearance.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Celestial-only writing selected an incompatible sky");
            }
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, appearance.weather(),
                appearance.lighting(), appearance.sky(), PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Fails with 0 when the dimension for the age id is not loaded. Otherwise it compares the
     * saved cycle with the projected clock and environment attributes, then reports them.
     */
    private static int probeDayCycle(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().getServer();
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        verifyCatalogRoundTrip(server);
        Holder.Reference<WorldClock> clock = server.registryAccess()
            .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        ServerClockManager.ServerClockInstance native_ = level.clockManager().getInstance(clock);
        ClockInstance projected = PortDayCycle.timelines(level, level.clockManager()).getInstance(clock);
        // The cycle is read back from the level, not taken from the compiled value, so this also
        // checks what was stored.
        PortDayCycle cycle = PortDayCycle.forLevel(level);
        // A stopped authored cycle must leave the projected clock frozen.
        if (cycle.ticks(native_.totalTicks()) != projected.totalTicks()
            || cycle.authored() && cycle.period() == 0
                && (projected.partialTick() != 0 || projected.rate() != 0)) {
            throw new IllegalStateException("Day cycle clock invariant failed");
        }
        BlockPos position = new BlockPos(0, 80, 0);
        Float sun = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, position);
        Float sky = level.environmentAttributes().getDimensionValue(EnvironmentAttributes.SKY_LIGHT_LEVEL);
        Float moon = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_ANGLE, position);
        if (cycle.customLight()) {
            float renderedSun = cycle.bodyAngle(native_.totalTicks());
            // Full rain and full thunder each scale the light curve by 11/16. A clear sky leaves
            // it at 1.
            float weather = (1 - level.getRainLevel(1) * 5 / 16)
                * (1 - level.getThunderLevel(1) * 5 / 16);
            float curve = cycle.bodyLight(native_.totalTicks());
            float total = 1 - curve * weather;
            // For example, a curve of 1 in clear weather gives a total of 0 and sky light 15. A
            // curve of 0 gives a total of 1 and sky light 4.
            float renderedSky = 15 - (int) (total * 11);
            // Only single-body cycles require both the sun and moon angles to follow the one
            // rendered body. The sky-light comparison applies to every custom-light cycle.
            if (cycle.singleBody() && (Math.abs(sun - renderedSun) > 0.01F
                || Math.abs(moon - renderedSun) > 0.01F)
                || Math.abs(sky - renderedSky) > 0.01F) {
                throw new IllegalStateException("Single-body attribute mismatch");
            }
        }
        context.getSource().sendSuccess(() -> Component.literal("Cycle probe " + ageId(context)
            + " saved=" + cycle + " nativeTicks=" + native_.totalTicks()
            + " ageTicks=" + projected.totalTicks() + " sunAngle=" + sun
            + " moonAngle=" + moon + " skyLight=" + sky), false);
        return 1;
    }

    private static int createAutomaticTerrain(CommandContext<CommandSourceStack> context) {
        try {
            MinecraftServer server = context.getSource().getServer();
            // This check runs before any selection, so a failure here creates nothing.
            verifyAutomaticTerrain(server);
            long seed = LongArgumentType.getLong(context, "seed");
            PortAuthoredTerrainSelection.Selection selected = PortAuthoredTerrainSelection.select(
                server, List.of(IdentifierArgument.getId(context, "page")), seed);
            // Plans are built from the selection's generation pages, not from the single page
            // argument.
            List<Identifier> pages = selected.generationPages();
            int result = createAge(context, selected.terrain(), selected.biomes(),
                PortAuthoredWriting.rockPlan(pages, seed),
                PortAuthoredWriting.vegetationPlan(pages),
                PortAuthoredWriting.dungeonCount(pages),
                PortAuthoredWriting.lakePlan(pages, seed),
                PortAuthoredWriting.terrainFeaturePlan(pages, seed));
            // Success is reported only when createAge returned nonzero.
            if (result != 0) {
                context.getSource().sendSuccess(
                    () -> Component.literal("Automatic terrain: " + selected), false);
            }
            return result;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

}
