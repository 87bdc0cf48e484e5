// Stand-in for Minecraft's LivingEntity: health, equipment and mob effects (no AI or physics).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public boolean hasInfiniteMaterials() { return false; }

    /**
     * Unlike Minecraft, no armour, resistance or invulnerability ticks reduce the amount; it comes
     * straight off health.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0) return false;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }
    /**
     * Removes the entity at once here; Minecraft keeps the dying entity for a death animation
     * before removing it.
     */
    public void die(DamageSource source) { remove(RemovalReason.KILLED); }

    // Equipment.
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    // Effects.
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Minecraft merges a same-type effect into the existing instance through its update rules;
     * this stub replaces it unless the old amplifier is higher.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    @Override public void tick() {
        super.tick();
        activeEffects.values().removeIf(e -> !e.tick());
    }
    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(ValueInput input) { health = input.getFloatOr("Health", getMaxHealth()); }
}
