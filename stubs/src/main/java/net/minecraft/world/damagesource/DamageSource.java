// Stand-in for Minecraft's DamageSource: the kind and cause of damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public record DamageSource(String msgId, @Nullable Entity causingEntity, @Nullable Entity directEntity) {
    public DamageSource(String msgId) { this(msgId, null, null); }
}
