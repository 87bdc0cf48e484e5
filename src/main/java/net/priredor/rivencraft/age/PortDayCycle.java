/*
 * Models how an Age's day runs and builds that model from a list of writing pages. compile and
 * resolve group pages by controller pages (normal time, sun, moon). The timing, angle, size and
 * direction pages before each controller set that body's values, and single bodies with no such
 * pages are drawn from the seed. The resulting record maps native overworld ticks through time(),
 * which ticks, bodyAngle and bodyLight build on. forLevel picks a level's cycle, either from the
 * level itself or from the client map filled by updateClient, and timelines wraps a ClockManager
 * so the overworld clock reports the mapped time.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;

/**
 * When authored is false, native time passes through unchanged. period divides elapsed ticks, so 2
 * makes a day twice as long and 0 freezes time at stoppedTime. originTick and phaseTick anchor the
 * cycle so that it reads phaseTick at native tick originTick.
 */
public record PortDayCycle(
        boolean authored, double period, int stoppedTime, long originTick, int phaseTick,
        boolean clockwise, int bearing, float sunSize, int bodyMode, List<PortCelestialBody> bodies
) {
    /**
     * PAIRED gives a sun and a moon, SUN or MOON a single body, and NONE no body at all. The
     * constructor accepts NONE only for an authored cycle with an empty body list.
     */
    public static final int PAIRED = 0, SUN = 1, MOON = 2, NONE = 3;
    /**
     * Unauthored cycle with period 1, returned whenever no controller page or known cycle applies,
     * so every mapping through it yields the native ticks.
     */
    public static final PortDayCycle NATIVE = new PortDayCycle(false, 1, 0);
    /**
     * Identifier of the paired controller page, one of the three that isController accepts.
     */
    public static final Identifier NORMAL_TIME = Identifier.fromNamespaceAndPath("rivencraft", "celestial/normal_time");
    /**
     * Optional fields default to the values the shorter constructors fill in, so data holding only
     * the first three fields decodes to the same cycle as the three-argument constructor. The
     * ranges repeat the compact constructor's checks.
     */
    public static final Codec<PortDayCycle> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("authored").forGetter(PortDayCycle::authored),
            Codec.doubleRange(0, 2).fieldOf("period").forGetter(PortDayCycle::period),
            Codec.intRange(0, 24_000 - 1).fieldOf("stopped_time").forGetter(PortDayCycle::stoppedTime),
            Codec.LONG.optionalFieldOf("origin_tick", 0L).forGetter(PortDayCycle::originTick),
            Codec.intRange(0, 24_000 - 1).optionalFieldOf("phase_tick", 0).forGetter(PortDayCycle::phaseTick),
            Codec.BOOL.optionalFieldOf("clockwise", true).forGetter(PortDayCycle::clockwise),
            Codec.intRange(-1, 359).optionalFieldOf("bearing", -1).forGetter(PortDayCycle::bearing),
            Codec.floatRange(0.25F, 3).optionalFieldOf("sun_size", 1F).forGetter(PortDayCycle::sunSize),
            Codec.intRange(PAIRED, NONE).optionalFieldOf("body_mode", PAIRED).forGetter(PortDayCycle::bodyMode),
            PortCelestialBody.CODEC.listOf().optionalFieldOf("bodies", List.of()).forGetter(PortDayCycle::bodies)
    ).apply(instance, (authored, period, stoppedTime, originTick, phaseTick, clockwise, bearing, sunSize, bodyMode, bodies)
            -> new PortDayCycle(authored, period, stoppedTime, originTick, phaseTick, clockwise, bearing, sunSize, bodyMode, bodies)));
    /**
     * Field order must match the record components, because the last argument is the canonical
     * constructor, whose checks still run on decoded values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortDayCycle> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PortDayCycle::authored,
            ByteBufCodecs.DOUBLE, PortDayCycle::period,
            ByteBufCodecs.VAR_INT, PortDayCycle::stoppedTime,
            ByteBufCodecs.VAR_LONG, PortDayCycle::originTick,
            ByteBufCodecs.VAR_INT, PortDayCycle::phaseTick,
            ByteBufCodecs.BOOL, PortDayCycle::clockwise,
            ByteBufCodecs.INT, PortDayCycle::bearing,
            ByteBufCodecs.FLOAT, PortDayCycle::sunSize,
            ByteBufCodecs.VAR_INT, PortDayCycle::bodyMode,
            PortCelestialBody.STREAM_CODEC.apply(ByteBufCodecs.list()), PortDayCycle::bodies,
            PortDayCycle::new
    );
    /**
     * Holds the cycles sent for each dimension. updateClient replaces the whole map with an
     * immutable copy, so a reader on another thread sees either the old map or the new one, never
     * a partly built one.
     */
    private static volatile Map<Identifier, PortDayCycle> clientCycles = Map.of();

    /**
     * Makes bodies an immutable list before validating, then rejects out-of-range values and more
     * than ten suns or ten moons, the same limit as validWriting.
     */
    public PortDayCycle {
        bodies = List.copyOf(bodies);
        if (!Double.isFinite(period) || period < 0 || period > 2 || stoppedTime < 0 || stoppedTime >= 24_000
                || phaseTick < 0 || phaseTick >= 24_000 || bearing < -1 || bearing >= 360
                || !Float.isFinite(sunSize) || sunSize < 0.25F || sunSize > 3 || bodyMode < PAIRED || bodyMode > NONE
                || bodyMode == NONE && (!authored || !bodies.isEmpty())) throw new IllegalArgumentException("Invalid day cycle");
        if (bodies.stream().filter(body -> body.kind() == SUN).count() > 10
                || bodies.stream().filter(body -> body.kind() == MOON).count() > 10)
            throw new IllegalArgumentException("An Age may have at most ten suns and ten moons");
    }

    public PortDayCycle(boolean authored, double period, int stoppedTime, long originTick, int phaseTick, boolean clockwise, int bearing, float sunSize, int bodyMode) {
        this(authored, period, stoppedTime, originTick, phaseTick, clockwise, bearing, sunSize, bodyMode, List.of());
    }

    public PortDayCycle(boolean authored, double period, int stoppedTime, long originTick, int phaseTick, boolean clockwise, int bearing, float sunSize) {
        this(authored, period, stoppedTime, originTick, phaseTick, clockwise, bearing, sunSize, PAIRED);
    }

    public PortDayCycle(boolean authored, double period, int stoppedTime, long originTick, int phaseTick, boolean clockwise, int bearing) {
        this(authored, period, stoppedTime, originTick, phaseTick, clockwise, bearing, 1);
    }

    public PortDayCycle(boolean authored, double period, int stoppedTime, long originTick, int phaseTick, boolean clockwise) {
        this(authored, period, stoppedTime, originTick, phaseTick, clockwise, -1);
    }

    /**
     * Shortest form, used for NATIVE: origin and phase 0, clockwise, bearing -1, size 1, PAIRED
     * and no bodies.
     */
    public PortDayCycle(boolean authored, double period, int stoppedTime) {
        this(authored, period, stoppedTime, 0, 0, true);
    }

    /**
     * Every page test here requires the rivencraft namespace, so a page with the same path in
     * another namespace matches none of them.
     */
    public static boolean isPeriod(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "period/full", "period/half", "period/double", "period/zero" -> true;
            default -> false;
        };
    }

    public static boolean isPhase(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "phase/rising", "phase/zenith", "phase/setting", "phase/nadir" -> true;
            default -> false;
        };
    }

    public static boolean isDirection(Identifier page) {
        return page.getNamespace().equals("rivencraft")
                && (page.getPath().equals("direction/clockwise") || page.getPath().equals("direction/counterclockwise"));
    }

    public static boolean isAngle(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "angle/north", "angle/east", "angle/south", "angle/west" -> true;
            default -> false;
        };
    }

    /**
     * True for any page the day cycle reads: the three controllers and the five kinds of modifier.
     */
    public static boolean supports(Identifier page) { return isController(page) || isPeriod(page) || isPhase(page)
            || isDirection(page) || isAngle(page) || isSize(page); }

    public static boolean isController(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "celestial/normal_time", "celestial/sun", "celestial/moon" -> true;
            default -> false;
        };
    }

    public static boolean isSize(Identifier page) {
        return page.getNamespace().equals("rivencraft") && switch (page.getPath()) {
            case "size/small", "size/normal", "size/large" -> true;
            default -> false;
        };
    }

    /**
     * Counts controllers the way they become bodies: normal_time adds a sun and a moon, sun adds
     * only a sun, and moon adds only a moon. Returns false as soon as either count passes ten, so
     * eleven sun pages fail while ten normal_time pages pass.
     */
    public static boolean validWriting(List<Identifier> pages) {
        int suns = 0, moons = 0;
        for (var page : pages) if (isController(page)) {
            if (!page.getPath().equals("celestial/moon")) suns++;
            if (!page.getPath().equals("celestial/sun")) moons++;
            if (suns > 10 || moons > 10) return false;
        }
        return true;
    }

    public static PortDayCycle compile(List<Identifier> pages, long seed) {
        return compile(pages, seed, 0);
    }

    public static PortDayCycle resolve(List<Identifier> pages, long seed, long ticks) {
        return resolve(pages, seed, ticks, PortRandomPagePolicy.UNRESTRICTED);
    }

    /**
     * With any controller page this defers to compile. Otherwise the Age gets 0 to 3 random suns,
     * then 0 to 3 random moons, with a count of 0 for any kind the policy disallows. The two draws
     * before the counts advance the seeded stream, so the counts depend on those draws staying.
     * The top-level fields copy the first body, which is a sun whenever there is one.
     */
    public static PortDayCycle resolve(List<Identifier> pages, long seed, long ticks, PortRandomPagePolicy policy) {
        if (!validWriting(pages)) throw new IllegalArgumentException("An Age may have at most ten suns and ten moons");
        if (pages.stream().anyMatch(PortDayCycle::isController)) return compile(pages, seed, ticks);
        var random = new Random(seed ^ 0x534b5950_524f464cL);
        random.nextInt(5); PortDayCycle.randomColor(random);
        int suns = policy.allows(Identifier.parse("rivencraft:celestial/sun")) ? random.nextInt(4) : 0;
        int moons = policy.allows(Identifier.parse("rivencraft:celestial/moon")) ? random.nextInt(4) : 0;
        var bodies = new ArrayList<PortCelestialBody>();
        for (int i = 0; i < suns + moons; i++) bodies.addAll(randomUnmodified(seed, i, ticks, i < suns ? SUN : MOON).bodies);
        // With no bodies, resolve returns an authored NONE cycle with period 1.
        if (bodies.isEmpty()) return new PortDayCycle(true, 1, 0, 0, 0, true, -1, 1, NONE);
        var body = bodies.getFirst();
        return new PortDayCycle(true, body.period(), body.stoppedTime(), body.originTick(), body.phaseTick(),
                body.clockwise(), body.bearing(), body.size(), body.kind(), bodies);
    }

    /**
     * With at most one controller, this is a single compileOne over all pages. With more, pages
     * are cut into groups that each end at a controller, and each group compiles with its own
     * ordinal so unmodified bodies get distinct random streams. Pages after the last controller
     * are ignored.
     */
    public static PortDayCycle compile(List<Identifier> pages, long seed, long ticks) {
        if (!validWriting(pages)) throw new IllegalArgumentException("An Age may have at most ten suns and ten moons");
        if (pages.stream().filter(PortDayCycle::isController).count() <= 1) return compileOne(pages, seed, ticks, 0);
        var bodies = new ArrayList<PortCelestialBody>();
        PortDayCycle first = null;
        int start = 0, ordinal = 0;
        for (int i = 0; i < pages.size(); i++) if (isController(pages.get(i))) {
            var cycle = compileOne(pages.subList(start, i + 1), seed, ticks, ordinal++);
            if (first == null) first = cycle;
            // Colour comes from all pages up to this controller, not just this group, so earlier
            // colour pages carry over to later bodies.
            int color = PortAgeColors.compile(pages.subList(0, i + 1), seed).celestial();
            // A random single body arrives already built. Other cycles get one body for SUN or
            // MOON and two for PAIRED, with the true flag only on a paired moon.
            if (!cycle.bodies.isEmpty()) bodies.addAll(cycle.bodies);
            else {
                if (cycle.bodyMode != MOON) bodies.add(PortCelestialBody.of(cycle, SUN, color, false));
                if (cycle.bodyMode != SUN) bodies.add(PortCelestialBody.of(cycle, MOON, color, cycle.bodyMode == PAIRED));
            }
            start = i + 1;
        }
        // first is set at the first controller, and this branch runs only with at least two
        // controllers, so it is never null here. The top-level values describe the first group.
        return new PortDayCycle(first.authored, first.period, first.stoppedTime, first.originTick, first.phaseTick,
                first.clockwise, first.bearing, first.sunSize, first.bodyMode, bodies);
    }

    /**
     * Only pages up to the first controller count. A lone sun or moon with no modifier before it
     * is drawn at random. Otherwise each modifier page replaces a default, and a later page of the
     * same kind replaces an earlier one.
     */
    private static PortDayCycle compileOne(List<Identifier> pages, long seed, long ticks, int ordinal) {
        int controller = -1;
        for (int i = 0; i < pages.size(); i++) if (isController(pages.get(i))) { controller = i; break; }
        if (controller < 0) return NATIVE;
        pages = pages.subList(0, controller + 1);
        var controlledId = pages.getLast();
        int bodyMode = controlledId.getPath().equals("celestial/sun") ? SUN
                : controlledId.getPath().equals("celestial/moon") ? MOON : PAIRED;
        if (bodyMode != PAIRED && !hasBodyModifiers(pages))
            return randomUnmodified(seed, ordinal, ticks, bodyMode);
        var period = 1D;
        Integer phaseTick = null;
        var clockwise = true;
        int bearing = -1;
        float sunSize = 1;

        for (int i = 0; i < pages.size(); i++) {
            var id = pages.get(i);
            // A number page just before a modifier replaces its named value: phase and angle take
            // the digit times 15 degrees, size takes 0.25 plus digit times 2.75/24, and period
            // takes the digit times 0.08.
            int digit = i > 0 ? PortAgeColors.number(pages.get(i - 1)) : -1;
            // degrees past nadir, converted to day ticks
            if (isPhase(id)) phaseTick = ((digit >= 0 ? (digit * 15) % 360 : switch (id.getPath()) {
                case "phase/rising" -> 90;
                case "phase/zenith" -> 180;
                case "phase/setting" -> 270;
                default -> 0;
            }) * 24_000 / 360 + 18_000) % 24_000;
            else if (isAngle(id))
                bearing = digit >= 0 ? (digit * 15) % 360 : switch (id.getPath()) {
                    case "angle/east" -> 90;
                    case "angle/south" -> 180;
                    case "angle/west" -> 270;
                    default -> 0;
                };
            else if (isSize(id))
                sunSize = (float) (digit >= 0 ? 0.25 + digit * 0.11458333333333333 : switch (id.getPath()) {
                    case "size/small" -> 0.5;
                    case "size/large" -> 2;
                    default -> 1;
                });
            else if (isDirection(id))
                clockwise = id.getPath().equals("direction/clockwise");
            else if (isPeriod(id))
                period = digit >= 0 ? digit * 0.08 : switch (id.getPath()) {
                    case "period/half" -> 0.5; case "period/double" -> 2; case "period/zero" -> 0; default -> 1;
                };
        }
        // A zero period freezes time at the chosen phase, or at a seeded tick when no phase page
        // was given.
        var stoppedTime = period == 0
                ? (phaseTick != null ? phaseTick : new Random(seed ^ 0x44415943_59434c45L).nextInt(24_000)) : 0;
        // With a phase, the origin is the compile tick, so the cycle reads phaseTick at that
        // moment. Without one, origin and phase are both 0 and time runs from native tick 0.
        return new PortDayCycle(true, period, stoppedTime, phaseTick != null ? ticks : 0,
                phaseTick == null ? 0 : phaseTick, clockwise, bearing, sunSize, bodyMode);
    }

    /**
     * Looks only before the first controller. A colour page counts until a later sky-style or
     * ambient page clears it, and any timing page counts. Reaching no controller gives false.
     */
    private static boolean hasBodyModifiers(List<Identifier> pages) {
        var color = false;
        var timing = false;
        for (var page : pages) {
            if (isController(page)) return timing || color;
            if (PortAgeColors.isColor(page)) color = true;
            else if (PortSkyStyle.forPage(page) != null || page.equals(PortAgeColors.AMBIENT)) color = false;
            if (isPeriod(page) || isPhase(page) || isDirection(page) || isAngle(page) || isSize(page)) timing = true;
        }
        return false;
    }

    private static PortDayCycle randomUnmodified(long seed, int ordinal, long ticks, int bodyMode) {
        // Mixing the ordinal into the seed gives each unmodified body in one Age its own stream.
        var random = new Random(seed ^ 0x4345_4c45_5354_4941L ^ (ordinal + 1L) * 0x9e3779b97f4a7c15L);
        // One draw in seven freezes the body; otherwise the period is uniform between 0.2 and 2.0.
        // Sizes fall between 0.75 and 1.75.
        var period = random.nextInt(7) == 0 ? 0.0 : 0.2 + random.nextDouble() * 1.8;
        int stoppedTime = random.nextInt(24_000);
        int bearing = random.nextInt(360);
        float size = 0.75F + random.nextFloat();
        boolean clockwise = random.nextBoolean();
        int color = randomColor(random);
        // A temporary cycle feeds PortCelestialBody.of. stoppedTime doubles as the phase, and with
        // originTick set to ticks, a moving body starts at that phase at that tick.
        var cycle = new PortDayCycle(true, period, period == 0 ? stoppedTime : 0, ticks, stoppedTime,
                clockwise, bearing, size, bodyMode);
        return new PortDayCycle(true, period, cycle.stoppedTime, ticks, stoppedTime, clockwise, bearing, size, bodyMode,
                List.of(PortCelestialBody.of(cycle, bodyMode, color, false)));
    }

    private static int randomColor(Random random) { return PortAgeColors.randomColor(random, false); }

    /**
     * Only authored sun or moon cycles count, so NATIVE, being PAIRED and unauthored, is never
     * single.
     */
    public boolean singleBody() { return authored && (bodyMode == SUN || bodyMode == MOON); }
    public boolean customLight() { return singleBody() || !bodies.isEmpty(); }
    /**
     * Maps day time to degrees at 24000 ticks per 360: time 6000 gives 0 degrees and time 18000
     * gives 180.
     */
    public float bodyAngle(long ticks) { return (float) (((time(ticks) - 6_000) % 24_000) * 0.015D); }
    /**
     * Without bodies, light is the cosine of that angle, clamped at 0 and scaled by 0.18 for a
     * moon. Time 10000 gives 60 degrees, so 0.5 for a sun and 0.09 for a moon.
     */
    public float bodyLight(long ticks) { return bodyMode == NONE ? 0 : !bodies.isEmpty() ? brightest(bodies, ticks)
            : Math.max(0, (float) Math.cos(Math.toRadians(bodyAngle(ticks)))) * (bodyMode == MOON ? 0.18F : 1); }
    /**
     * Unauthored cycles return the native ticks exactly; authored ones floor the mapped time,
     * which can be negative when the cycle runs counterclockwise.
     */
    public long ticks(long native_ticks) {
        if (!authored) return native_ticks;
        return (long) Math.floor(time(native_ticks));
    }
    /**
     * Each sun loses up to 85% of its light to eclipse. Moonlight counts only when the suns
     * together give nothing, and the result is capped at 1.
     */
    private static float brightest(List<PortCelestialBody> bodies, long ticks) {
        float sun = 0, moon = 0;
        for (var body : bodies) if (body.kind() == SUN)
            sun += body.light(ticks) * (1 - 0.85F * body.eclipse(bodies, ticks));
        else moon += body.light(ticks);
        return Math.min(1, sun > 0 ? sun : moon);
    }

    /**
     * Counterclockwise cycles run time backwards from phaseTick. With period 0.5, origin 1000,
     * phase 0 and native tick 1300, time is 600 clockwise and -600 counterclockwise.
     */
    private double time(long native_ticks) {
        return !authored ? native_ticks : period == 0 ? stoppedTime
                : (clockwise ? 1 : -1) * ((double) native_ticks - originTick) / period + phaseTick;
    }

    /**
     * Reads total ticks from the overworld clock in the level's clock manager; every cycle maps
     * this one value.
     */
    public static long nativeTicks(Level level) {
        return level.clockManager().getInstance(level.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD)).totalTicks();
    }
    public static PortDayCycle forClient(Identifier id) { return clientCycles.getOrDefault(id, NATIVE); }
    public static void updateClient(Map<Identifier, PortDayCycle> cycles) { clientCycles = Map.copyOf(cycles); }
    /**
     * An Age level supplies its own cycle. Other client levels look up the received map by
     * dimension, and server levels that are not Ages use NATIVE.
     */
    public static PortDayCycle forLevel(Level level) {
        if (level instanceof PortAgeLevel age) return age.dayCycle();
        return level.isClientSide()
                ? clientCycles.getOrDefault(level.dimension().identifier(), NATIVE) : NATIVE;
    }

    /**
     * Returns a ClockManager that passes every clock except the overworld one straight to real.
     * The overworld wrapper is built once per holder and calls forLevel on every read, so a
     * changed cycle takes effect at once.
     */
    public static ClockManager timelines(Level level, ClockManager real) {
        var clocks = new HashMap<Holder<WorldClock>, ClockInstance>();
        return definition -> {
            if (!definition.is(WorldClocks.OVERWORLD)) return real.getInstance(definition);
            return clocks.computeIfAbsent(definition, id -> new ClockInstance() {
                private ClockInstance source() { return real.getInstance(id); }

                @Override public long totalTicks() { return forLevel(level).ticks(source().totalTicks()); }

                // Adds the fractional part of the mapped time to the real partial tick, scaled by
                // direction and period, so interpolation follows the cycle's speed. A frozen cycle
                // gives 0.
                @Override public float partialTick() {
                    var cycle = forLevel(level);
                    if (!cycle.authored) return source().partialTick();
                    if (cycle.period == 0) return 0;
                    double time = cycle.time(source().totalTicks());
                    return (float) (time - Math.floor(time) + (cycle.clockwise ? 1 : -1)
                            * source().partialTick() / cycle.period);
                }

                // Uses the same scaling as partialTick: period 0.5 doubles the rate, and
                // counterclockwise negates it.
                @Override public float rate() {
                    var cycle = forLevel(level);
                    return !cycle.authored ? source().rate() : cycle.period == 0 ? 0
                            : (float) ((cycle.clockwise ? 1 : -1) * source().rate() / cycle.period);
                }

                // A frozen authored cycle reports paused even while the real clock runs.
                @Override public boolean isPaused() { return source().isPaused() || forLevel(level).authored && forLevel(level).period == 0; }
            });
        };
    }
}
