// Stand-in for Minecraft's DamageSources: factory for the damage kinds the mod and the host use.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public DamageSources(RegistryAccess registries) {}
    public DamageSource magic() { return new DamageSource("magic"); }
    public DamageSource starve() { return new DamageSource("starve"); }
    public DamageSource drown() { return new DamageSource("drown"); }
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt"); }
    public DamageSource inFire() { return new DamageSource("inFire"); }
    public DamageSource onFire() { return new DamageSource("onFire"); }
    public DamageSource generic() { return new DamageSource("generic"); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }
    public DamageSource explosion(@Nullable Entity source, @Nullable Entity cause) { return new DamageSource("explosion", cause, source); }
    public DamageSource explosion(@Nullable Explosion explosion) { return new DamageSource("explosion"); }
}
