/*
 * Models one sky body whose angle follows the tick clock, and derives from it a light level, a
 * unit direction, eclipse coverage against bodies of the other kind, and a tinted color. Every
 * instance, decoded or built directly, passes the constructor's range checks. angle feeds light
 * and direction, and direction feeds the eclipse methods.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

public record PortCelestialBody(int kind, double period, int stoppedTime, long originTick,
                                int phaseTick, boolean clockwise, int bearing, float size,
                                int color) {
    public static final Codec<PortCelestialBody> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 2).fieldOf("kind").forGetter(PortCelestialBody::kind),
            Codec.doubleRange(0.0D, 2.0D).fieldOf("period").forGetter(PortCelestialBody::period),
            Codec.intRange(0, 23_999).fieldOf("stopped_time").forGetter(PortCelestialBody::stoppedTime),
            Codec.LONG.fieldOf("origin_tick").forGetter(PortCelestialBody::originTick),
            Codec.intRange(0, 23_999).fieldOf("phase_tick").forGetter(PortCelestialBody::phaseTick),
            Codec.BOOL.fieldOf("clockwise").forGetter(PortCelestialBody::clockwise),
            Codec.intRange(-1, 359).fieldOf("bearing").forGetter(PortCelestialBody::bearing),
            Codec.floatRange(0.25F, 3.0F).fieldOf("size").forGetter(PortCelestialBody::size),
            Codec.intRange(-1, 0xFF_FFFF).fieldOf("color").forGetter(PortCelestialBody::color)
    ).apply(i, PortCelestialBody::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, PortCelestialBody> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, PortCelestialBody::kind,
                    ByteBufCodecs.DOUBLE, PortCelestialBody::period,
                    ByteBufCodecs.VAR_INT, PortCelestialBody::stoppedTime,
                    ByteBufCodecs.VAR_LONG, PortCelestialBody::originTick,
                    ByteBufCodecs.VAR_INT, PortCelestialBody::phaseTick,
                    ByteBufCodecs.BOOL, PortCelestialBody::clockwise,
                    ByteBufCodecs.INT, PortCelestialBody::bearing,
                    ByteBufCodecs.FLOAT, PortCelestialBody::size,
                    ByteBufCodecs.INT, PortCelestialBody::color,
                    PortCelestialBody::new);

    public PortCelestialBody {
        // Repeats the CODEC ranges so that stream-decoded and directly built values are refused
        // too; isFinite also rejects NaN, which slips past plain comparisons.
        if (!(kind == 1 || kind == 2) || !Double.isFinite(period) || period < 0.0D
                || period > 2.0D || stoppedTime < 0 || stoppedTime >= 24_000
                || phaseTick < 0 || phaseTick >= 24_000 || bearing < -1 || bearing > 359
                || !Float.isFinite(size) || size < 0.25F || size > 3.0F
                || color < -1 || color > 0xFF_FFFF)
            throw new IllegalArgumentException("Invalid celestial body");
    }

    public static PortCelestialBody of(PortDayCycle cycle, int kind, int color, boolean paired) {
        // A paired body runs 12000 ticks, half a day, ahead and always takes size 1.0; for example
        // phaseTick 18000 becomes 30000 % 24000 = 6000.
        int offset = paired ? 12_000 : 0;
        return new PortCelestialBody(kind, cycle.period(),
                (cycle.stoppedTime() + offset) % 24_000, cycle.originTick(),
                (cycle.phaseTick() + offset) % 24_000, cycle.clockwise(),
                cycle.bearing(), paired ? 1.0F : cycle.sunSize(), color);
    }

    public float angle(double ticks) {
        // Period 0 freezes the body at stoppedTime; otherwise period divides the elapsed ticks, so
        // 0.5 moves twice as fast and 2.0 half as fast, with clockwise setting the direction.
        double value = period == 0.0D ? stoppedTime
                : (clockwise ? 1.0D : -1.0D) * (ticks - originTick) / period + phaseTick;
        // Scaling by 0.015 maps 24000 ticks onto 360 degrees, and the 6000 shift makes value 6000
        // give 0 degrees and 12000 give 90.
        return (float) ((value - 6_000.0D) % 24_000.0D * 0.015);
    }

    public float light(long ticks) {
        // Light is full at angle 0 and zero from 90 degrees on; kind 2 bodies peak at 0.18.
        return Math.max(0.0F, (float) Math.cos(Math.toRadians(angle(ticks))))
                * (kind == 2 ? 0.18F : 1.0F);
    }

    public Vec3 direction(double ticks) {
        double r = Math.toRadians(angle(ticks));
        // A bearing of -1 becomes -90 degrees, which points the horizontal part along negative x.
        double b = Math.toRadians(bearing < 0 ? -90.0D : bearing);
        double horizontal = Math.sin(r);
        // y is cos(angle), so angle 0 points straight up; the horizontal part has length
        // sin(angle), which keeps the vector at unit length.
        return new Vec3(Math.sin(b) * horizontal, Math.cos(r), Math.cos(b) * horizontal);
    }

    public float eclipse(List<PortCelestialBody> bodies, double ticks) {
        float result = 0.0F;
        Vec3 self = direction(ticks);
        double selfRadius = Math.atan((kind == 1 ? 30.0D : 20.0D) * size * 0.25D / 100.0D);
        for (PortCelestialBody other : bodies) {
            if (other.kind == kind) continue;
            // The dot product is clamped because rounding can push it just past ±1, where acos
            // gives NaN.
            double separation = Math.acos(Math.max(-1.0D, Math.min(1.0D,
                    self.dot(other.direction(ticks)))));
            double clearRadius = selfRadius
                    + Math.atan((other.kind == 1 ? 30.0D : 20.0D)
                    * other.size * 0.25D / 100.0D);
            // Coverage falls from 1 when the centres coincide to 0 when the gap reaches the summed
            // radii. Kind 1 and kind 2 at size 1 sum to about 0.125, so a 0.0625 gap gives about
            // 0.5; the strongest overlap wins.
            result = Math.max(result, (float) Math.max(0.0D, 1.0D - separation / clearRadius));
        }
        return result;
    }

    public static float eclipseAt(List<PortCelestialBody> bodies, double ticks) {
        float result = 0.0F;
        // Only kind 1 bodies above the horizon count, and the result is 0 when none qualify.
        for (PortCelestialBody sun : bodies) {
            if (sun.kind == 1 && sun.direction(ticks).y > 0.0D)
                result = Math.max(result, sun.eclipse(bodies, ticks));
        }
        return result;
    }

    public int eclipseColor(float eclipse) {
        int base = color < 0 ? 0xFFFFFF : color;
        // The eighth power keeps the corona near zero until coverage is almost full: coverage 0.5
        // gives about 0.003, while 1 gives 0.8.
        float corona = kind == 1 ? (float) Math.pow(eclipse, 8.0D) * 0.8F : 0.0F;
        int r = channel(base >> 16 & 255, eclipse, corona);
        int g = channel(base >> 8 & 255, eclipse, corona);
        int b = channel(base & 255, eclipse, corona);
        return r << 16 | g << 8 | b;
    }

    private int channel(int value, float eclipse, float corona) {
        // Kind 2 darkens each channel by the coverage; kind 1 lifts it toward 255 by the corona,
        // so channel 100 with corona 0.8 becomes 100 + 155 × 0.8 = 224.
        return Math.round(kind == 2
                ? value * (1.0F - eclipse)
                : value + (255 - value) * corona);
    }
}
