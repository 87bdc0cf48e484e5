// Stand-in for Minecraft's DamageSources: factory for the damage kinds the mod and the host use.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Explosion;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public DamageSources(RegistryAccess registries) {}
    public DamageSource magic() { return new DamageSource("magic"); }
    public DamageSource starve() { return new DamageSource("starve"); }
    public DamageSource drown() { return new DamageSource("drown"); }
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt"); }
    public DamageSource explosion(@Nullable Explosion explosion) { return new DamageSource("explosion"); }
}
