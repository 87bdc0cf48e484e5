package net.priredor.rivencraft.age;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Development commands that create test Ages and verify their colors, day cycle, sky and
 * catalog round-trip.
 */
public final class PortAgeCommands {
    private static int createBodyAge(CommandContext<CommandSourceStack> context) {
        try {
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var celestial = key.apply("celestial/" + StringArgumentType.getString(context, "body"));
            var phase = key.apply("phase/" + StringArgumentType.getString(context, "phase"));
            // Because && binds tighter than ||, this rejects a body that is neither sun nor moon,
            // or any page that is not a phase.
            if (!celestial.getPath().equals("celestial/sun")
                    && !celestial.getPath().equals("celestial/moon")
                    || !PortDayCycle.isPhase(phase)) {
                throw new IllegalArgumentException("Use sun/moon and rising/zenith/setting/nadir");
            }
            var pages = Stream.of("period/zero", phase.getPath(), "angle/east", "size/large",
                            "number/24", "color/red", celestial.getPath(), "weather/off", "lighting/normal", "terrain/flat")
                    .map(key).toList();
            var server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            // The same overworld tick count is passed to every compile and check, so the expected
            // tick values stay comparable.
            long ticks = PortDayCycle.nativeTicks(server.overworld());
            var cycle = PortDayCycle.compile(pages, seed, ticks);
            var colors = PortAgeColors.compile(pages, seed);
            if (!PortAuthoredWriting.supports(pages)
                    || !cycle.singleBody() || colors.celestial() != 0xF00000 || colors.sky() != -1
                    || cycle.sunSize() != 2F || cycle.bearing() != 90) {
                throw new IllegalStateException("Single-body fixture failed");
            }
            for (String kind : List.of("sun", "moon")) {
                var body = key.apply("celestial/" + kind);
                // The sun must compile to body mode 1 and the moon to mode 2.
                int mode = kind.equals("sun") ? 1 : 2;
                // The Map.of iteration order is unspecified. That is harmless because each phase
                // is compiled and checked on its own. Phases map to quarter steps of 6000 ticks.
                for (var fixture : Map.of("rising", 0, "zenith", 6000,
                        "setting", 12000, "nadir", 18000).entrySet()) {
                    var check = PortDayCycle.compile(List.of(
                            key.apply("period/zero"),
                            key.apply("phase/" + fixture.getKey()),
                            body), seed, ticks);
                    // Only zenith is lit. The sun gives 1 and the moon gives .18, within a
                    // tolerance of 0.0001; every other phase must give 0.
                    float light = fixture.getKey().equals("zenith")
                            ? mode == 2 ? .18F : 1F
                            : 0F;
                    if (check.bodyMode() != mode || check.ticks(ticks) != fixture.getValue().intValue()
                            || Math.abs(check.bodyLight(ticks) - light) > 0.0001F) {
                        throw new IllegalStateException("Single-body phase/light invariant failed");
                    }
                }
                var moving = PortDayCycle.compile(Stream.of(
                        "period/half", "phase/zenith", "direction/counterclockwise", "number/12", "size/large", body.getPath())
                        .map(key).toList(),
                        seed, ticks);
                // In the moving fixture, 100 ticks later the time must sit 200 below zenith's 6000
                // and the body angle must be -3. Pairing the body with NORMAL_TIME, with itself,
                // or with size/large must all stay valid writings.
                if (moving.sunSize() != 1.625F || moving.ticks(ticks + 100L) != 5800L
                        || Math.abs(moving.bodyAngle(ticks + 100L) + 3F) > 0.0001F
                        || !PortDayCycle.validWriting(List.of(
                                body, PortDayCycle.NORMAL_TIME))
                        || !PortDayCycle.validWriting(List.of(
                                body, body))
                        || !PortDayCycle.validWriting(List.of(
                                body, key.apply("size/large")))) {
                    throw new IllegalStateException("Single-body modifier/order invariant failed");
                }
            }
            // Saved JSON without a body mode field must decode as mode 0, the paired layout, so
            // old Ages keep both bodies.
            var older = PortDayCycle.CODEC.parse(
                    JsonOps.INSTANCE, JsonParser.parseString(
                            "{\"authored\":true,\"period\":1,\"stopped_time\":0,\"sun_size\":2}")).getOrThrow();
            if (older.bodyMode() != 0 || older.singleBody()) {
                throw new IllegalStateException("Old paired body default failed");
            }
            var selection = PortEnvironmentSelection.resolve(pages, seed,
                    PortAgeTerrain.FLAT);
            if (selection.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Single body selected an incompatible sky");
            }
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT, null, null, 0,
                    null, null, selection.weather(), selection.lighting(), selection.sky(), colors, cycle);
            // The day cycle is probed only after the color probe returns 1; otherwise the command
            // returns 0.
            return probeColors(context) == 1 ? probeDayCycle(context) : 0;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int createCelestialColorAge(CommandContext<CommandSourceStack> context) {
        try {
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var phase = key.apply("phase/" + StringArgumentType.getString(context, "phase"));
            var color = key.apply("color/" + StringArgumentType.getString(context, "color"));
            if (!PortDayCycle.isPhase(phase)
                    || !PortAgeColors.isColor(color)) {
                throw new IllegalArgumentException("Use rising/zenith/setting/nadir and red/green/blue/white/black");
            }
            var pages = List.of(key.apply(
                    "number/10"), key.apply("color/blue"), key.apply("sky/overworld"),
                    key.apply("number/20"), key.apply("color/white"), PortAgeColors.AMBIENT,
                    key.apply("period/zero"), phase, key.apply("number/"
                            + IntegerArgumentType.getInteger(context, "number")),
                    color, PortDayCycle.NORMAL_TIME, key.apply("weather/off"),
                    key.apply("lighting/normal"), key.apply("terrain/flat"));
            long seed = LongArgumentType.getLong(context, "seed");
            var colors = PortAgeColors.compile(pages, seed);
            // Each number page counts ten per step. Red, green and blue shift the amount into
            // their own byte, and white copies it into all three. For example, white 20 gives 200
            // * 0x010101 = 0xC8C8C8, and red 24 gives 240 << 16 = 0xF00000. Black yields 0 here.
            int amount = IntegerArgumentType.getInteger(context, "number") * 10;
            int expected = switch (color.getPath()) {
                case "color/red" -> amount << 16;
                case "color/green" -> amount << 8;
                case "color/blue" -> amount;
                case "color/white" -> amount * 0x010101;
                default -> 0;
            };
            if (!PortAuthoredWriting.supports(pages)
                    || !colors.equals(new PortAgeColors(100, 0xC8C8C8, expected))) {
                throw new IllegalStateException("Celestial color fixture failed");
            }
            var overlap = PortAgeColors.compile(Stream.of(
                    "number/24", "color/red", "number/24", "color/red", "number/24", "color/black",
                    "size/large", "celestial/normal_time", "sky/overworld", "lighting/ambient_color")
                    .map(key).toList(), seed);
            var partial = PortAgeColors.compile(Stream.of(
                    "number/10", "color/red", "celestial/normal_time", "number/5", "color/green")
                    .map(key).toList(), seed);
            var unknown = List.of(key.apply("color/blue"), PortDayCycle.NORMAL_TIME);
            // Two-field JSON without a celestial entry must equal the two-argument constructor.
            var legacy = PortAgeColors.CODEC.parse(
                    JsonOps.INSTANCE, JsonParser.parseString(
                            "{\"sky\":100,\"ambient\":-1}")).getOrThrow();
            // The color before celestial/normal_time lands in the celestial slot, and the pages
            // after it get nothing (-1 means unset). In partial, the trailing green 5 with no
            // target page must land in the first slot as 0x003200, while red 10 becomes celestial
            // 0x640000.
            if (!overlap.equals(new PortAgeColors(-1, -1, 0xF00000))
                    || !partial.equals(new PortAgeColors(0x003200, -1, 0x640000))
                    || !legacy.equals(new PortAgeColors(100, -1))
                    || !PortAgeColors.compile(unknown, seed).equals(
                            PortAgeColors.compile(unknown, seed))
                    || PortAgeColors.compile(unknown, seed).sky() != -1) {
                throw new IllegalStateException("Celestial color grouping/default invariant failed");
            }
            var server = context.getSource().getServer();
            var cycle = PortDayCycle.compile(pages, seed,
                    PortDayCycle.nativeTicks(server.overworld()));
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            var selection = PortEnvironmentSelection.resolve(pages, seed,
                    PortAgeTerrain.FLAT);
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, selection.weather(), selection.lighting(), selection.sky(),
                    colors, cycle);
            return probeColors(context) == 1 ? probeDayCycle(context) : 0;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int createColorAge(CommandContext<CommandSourceStack> context) {
        try {
            String skyPath = StringArgumentType
                    .getString(context, "sky").toLowerCase(Locale.ROOT);
            // valueOf throws IllegalArgumentException for an unknown name, and the catch below
            // turns it into a failure message. The lowercase form builds the page path, and the
            // uppercase form picks the enum.
            var sky = PortSkyStyle.valueOf(skyPath.toUpperCase(Locale.ROOT));
            var pages = Stream.of(
                    "number/10", "color/red", "number/5", "color/green", "number/15", "color/blue",
                    "sky/" + skyPath, "number/20", "color/white", "number/10", "color/black",
                    "number/5", "color/green", "number/10", "color/blue",
                    "lighting/ambient_color", "lighting/bright", "weather/off", "terrain/flat")
                    .map(path -> Identifier.fromNamespaceAndPath("rivencraft", path)).toList();
            long seed = LongArgumentType.getLong(context, "seed");
            var compiled = PortAgeColors.compile(pages, seed);
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var overflow = PortAgeColors.compile(List.of(
                    key.apply("number/24"), key.apply("color/red")), seed);
            // A zero amount must produce 0, not the unset value -1.
            var missing = PortAgeColors.compile(List.of(
                    key.apply("number/0"), key.apply("color/blue")), seed);
            // White 24 puts 240 in every channel, and red 24 on top must clamp red at 0xFF, giving
            // 0xFFF0F0.
            var compound = PortAgeColors.compile(List.of(
                    key.apply("number/24"), key.apply("color/white"), key.apply("number/24"), key.apply("color/red")), seed);
            var unknown = List.of(key.apply("color/blue"));
            // The fixture implies a channel arithmetic for each page group. For sky, 10 red, 5
            // green and 15 blue give 100/50/150, which is 0x643296. For ambient, white 20 gives
            // 200 per channel, black 10 takes 100 from each, then green 5 and blue 10 give
            // 0x6496C8.
            if (!PortAuthoredWriting.supports(pages)
                    || compiled.sky() != 0x643296 || compiled.ambient() != 0x6496C8
                    || !compiled.equals(PortAgeColors.compile(pages, seed))
                    || overflow.sky() != 0xF00000 || missing.sky() != 0
                    || compound.sky() != 0xFFF0F0 || !PortAgeColors.compile(unknown, seed).equals(
                            PortAgeColors.compile(unknown, seed))
                    || PortAgeColors.validNumbers(List.of(key.apply("number/5")))
                    || !PortAgeColors.compile(List.of(), seed)
                            .equals(PortAgeColors.NATIVE)) {
                throw new IllegalStateException("Authored color fixture failed");
            }
            var server = context.getSource().getServer();
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            // This overload gets colors but no day cycle, while createSkyAge passes neither.
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null,
                    PortWeatherMode.OFF, PortLighting.BRIGHT, sky, compiled);
            return probeColors(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Returns 1 on a match and 0 on a failure. The catalog round trip throws IllegalStateException
     * on a mismatch, which the create commands catch and report.
     */
    private static int probeColors(CommandContext<CommandSourceStack> context) {
        var server = context.getSource().getServer();
        var level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        var colors = PortAgeColors.forLevel(level);
        verifyCatalogRoundTrip(server);
        // All probes sample at (0, 80, 0), so colors from different commands compare at one point.
        var position = new BlockPos(0, 80, 0);
        Vector3fc sky = level.environmentAttributes().getValue(
                EnvironmentAttributes.SKY_COLOR, position);
        Vector3fc fogColor = level.environmentAttributes().getValue(
                EnvironmentAttributes.FOG_COLOR, position);
        Vector3fc ambient = level.environmentAttributes().getValue(
                EnvironmentAttributes.AMBIENT_LIGHT_COLOR, position);
        // Expected fog is the saved sky color scaled by the level's fog shade.
        Vector3fc fogExpected = colors.sky() < 0 ? fogColor : new Vector3f(
                PortAgeColors.vector(colors.sky()))
                .mul(PortSkyStyle.fogShade(level));
        // Each attribute is compared only when its saved value is non-negative; a negative value
        // means no authored color.
        if (colors.sky() >= 0 && (!sky.equals(PortAgeColors.vector(colors.sky()))
                || !fogColor.equals(fogExpected))
                || colors.ambient() >= 0 && !ambient.equals(PortAgeColors.vector(colors.ambient()))) {
            context.getSource().sendFailure(Component.literal("Color attribute mismatch"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Color probe "
                + ageId(context) + " saved=" + colors + " sky=" + sky + " fog=" + fogColor
                + " ambient=" + ambient), false);
        return 1;
    }

    private static void verifyRandomSkyColors() {
        // With no pages, the sky color comes from the seed alone. Each seed must give the same
        // color twice and survive a codec round trip, while ambient and celestial stay -1.
        long[] seeds = {0, 1, 2, 14, 86, 87};
        int[] expected = {9091776, 9221020, 7223361, 13476748, 12035789, 4221017};
        for (int i = 0; i < seeds.length; i++) {
            var colors = PortAgeColors.resolve(List.of(), seeds[i]);
            JsonElement encoded = PortAgeColors.CODEC
                    .encodeStart(JsonOps.INSTANCE, colors).getOrThrow();
            if (colors.sky() != expected[i] || colors.ambient() != -1 || colors.celestial() != -1
                    || !colors.equals(PortAgeColors.resolve(List.of(), seeds[i]))
                    || !colors.equals(PortAgeColors.CODEC.parse(
                            JsonOps.INSTANCE, encoded).getOrThrow())) {
                throw new IllegalStateException("Random sky root-vector/persistence mismatch");
            }
        }
        // Any authored page keeps the colors exactly as compiled, without random sky.
        for (var pages : List.of(
                List.of("sky/end"), List.of("celestial/sun"),
                List.of("terrain/flat"), List.of("number/12", "color/red", "sky/overworld"),
                List.<String>of("number/0", "color/black"))) {
            var ids = pages.stream().map(path -> Identifier
                    .fromNamespaceAndPath("rivencraft", path)).toList();
            // For these page lists, resolve must equal compile, so the seed never changes them.
            if (!PortAgeColors.resolve(ids, 87L).equals(
                    PortAgeColors.compile(ids, 87L))) {
                throw new IllegalStateException("Authored sky colors were randomized");
            }
        }
        // Old JSON with unset sky and ambient and no celestial field must still equal NATIVE.
        var legacy = PortAgeColors.CODEC.parse(JsonOps
                .INSTANCE, JsonParser.parseString(
                        "{\"sky\":-1,\"ambient\":-1}")).getOrThrow();
        if (!legacy.equals(PortAgeColors.NATIVE)) {
            throw new IllegalStateException("Old sky-color defaults changed");
        }
    }

    private static void verifyCatalogRoundTrip(MinecraftServer server) {
        var payload = new AgeCatalogPayload(1,
                server.levelKeys().stream().map(key -> key.identifier()).toList(),
                RuntimeAgeBackend.savedColors(server),
                RuntimeAgeBackend.savedDayCycles(server),
                RuntimeAgeBackend.loadedDescriptions(server));
        // Netty buffers are reference counted, so release sits in finally and runs even when the
        // check throws.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                server.registryAccess(), ConnectionType.NEOFORGE);
        try {
            AgeCatalogPayload.STREAM_CODEC.encode(buffer, payload);
            // The decoded payload must equal the one that was encoded.
            if (!payload.equals(AgeCatalogPayload.STREAM_CODEC.decode(buffer))) {
                throw new IllegalStateException("Age catalog round-trip failed");
            }
        } finally {
            buffer.release();
        }
    }

    private static int createSkyAge(CommandContext<CommandSourceStack> context) {
        try {
            // An unknown sky, lighting or terrain name throws IllegalArgumentException, which the
            // catch reports as a failure.
            var sky = PortSkyStyle.valueOf(StringArgumentType
                    .getString(context, "sky").toUpperCase(Locale.ROOT));
            var lighting = PortLighting.valueOf(StringArgumentType
                    .getString(context, "lighting").toUpperCase(Locale.ROOT));
            var terrain = PortAgeTerrain.valueOf(StringArgumentType
                    .getString(context, "terrain").toUpperCase(Locale.ROOT));
            var pages = List.of(
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "sky/" + sky.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "lighting/" + lighting.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "terrain/" + terrain.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft", "weather/off"));
            var server = context.getSource().getServer();
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context),
                    LongArgumentType.getLong(context, "seed"),
                    biomes, terrain, null, null, 0, null, null, PortWeatherMode.OFF, lighting, sky);
            return probeSky(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    private static int probeSky(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        var server = context.getSource().getServer();
        ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, id));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
            return 0;
        }
        DimensionType type = level.dimensionType();
        context.getSource().sendSuccess(() -> Component.literal(
                "Sky probe " + id + " type=" + level.dimensionTypeRegistration().unwrapKey().orElseThrow().identifier()
                        + " skybox=" + type.skybox() + " skylight=" + type.hasSkyLight()
                        + " ambient=" + type.ambientLight()
                        + " fog=" + level.environmentAttributes().getValue(
                                EnvironmentAttributes.FOG_COLOR,
                                new BlockPos(0, 80, 0))
                        + " ceiling=" + type.hasCeiling()
                        + " scale=" + type.coordinateScale() + " minY=" + type.minY()
                        + " height=" + type.height() + " dragon=" + type.hasEnderDragonFight()), false);
        return 1;
    }

}
