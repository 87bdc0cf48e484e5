// Stand-in for Minecraft's MobEffect: an effect kind (its per-tick action is not simulated).
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
}
