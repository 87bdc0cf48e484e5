// Stand-in for Minecraft's ParticleTypes: the particles the mod sends (particles are not drawn).
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame", false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke", false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud", false);
}
