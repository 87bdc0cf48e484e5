// Stand-in for Minecraft's SimpleParticleType: a particle with no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;
    protected SimpleParticleType(String name, boolean overrideLimiter) { super(overrideLimiter); this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
