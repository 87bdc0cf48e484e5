// Stand-in for Minecraft's Entity: position, rotation, motion, identity, removal and saving (no physics).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final Codec<List<Double>> DOUBLES = Codec.DOUBLE.listOf();
    private static final Codec<List<Float>> FLOATS = Codec.FLOAT.listOf();
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean noGravity;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean addedToLevel;
    @Nullable private RemovalReason removalReason;
    public int tickCount;
    private int remainingFireTicks;
    protected final RandomSource random = RandomSource.create();

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public Component getName() { return Component.translatable(type.getDescriptionId()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /**
     * partialTick is ignored in this stub, so the current rotation is used; Minecraft interpolates
     * between the previous tick's rotation and the current one.
     */
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(xRot, yRot); }
    /** The block looked at within reach: a simple march along the view ray to the first block with a collision shape. */
    public HitResult pick(double reach, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(), view = getViewVector(partialTick);
        BlockPos last = BlockPos.containing(eye.x, eye.y, eye.z);
        // In 0.05-block steps, a ray that only clips a block's corner can miss it; Minecraft's
        // pick traces the ray exactly against block shapes.
        for (double d = 0; d <= reach; d += 0.05) {
            Vec3 at = new Vec3(eye.x + view.x * d, eye.y + view.y * d, eye.z + view.z * d);
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last) && d > 0) continue;
            var state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty() || includeFluids && !state.getFluidState().isEmpty()) {
                Direction face = Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ());
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        Vec3 end = new Vec3(eye.x + view.x * reach, eye.y + view.y * reach, eye.z + view.z * reach);
        return BlockHitResult.miss(end, Direction.getNearest(view.x, view.y, view.z), BlockPos.containing(end.x, end.y, end.z));
    }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    /**
     * Does nothing in this stub, which keeps no fall distance; Minecraft's Entity sets its
     * accumulated fall distance back to zero.
     */
    public void resetFallDistance() {}
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isInWaterOrRain() {
        return level.getFluidState(blockPosition()).getType() == Fluids.WATER || level.isRainingAt(blockPosition());
    }
    public boolean canUsePortal(boolean allowPassengers) { return isAlive(); }
    public boolean canTeleport(Level from, Level to) { return true; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public int getRemainingFireTicks() { return remainingFireTicks; }

    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public DamageSources damageSources() { return level.damageSources(); }
    /** Damage on the server; the base entity ignores it. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) { return InteractionResult.PASS; }
    public void playerTouch(Player player) {}
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level instanceof ServerLevel) applyEffectsFromBlocks();
    }
    /** What movement does with the blocks an entity ends in (no physics here): each block inside its box acts on it
     *  (entityInside), then the block under its feet (stepOn). Stops when a block moved it to another level or removed it. */
    public void applyEffectsFromBlocks() {
        Level start = level;
        AABB box = getBoundingBox().deflate(1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (isRemoved() || level != start) return;
            var state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos.immutable(), this, InsideBlockEffectApplier.NOOP, true);
        }
        BlockPos on = BlockPos.containing(x, y - 0.2, z);
        var below = level.getBlockState(on);
        if (!isRemoved() && level == start && !below.getCollisionShape(level, on).isEmpty()) below.getBlock().stepOn(level, on, below, this);
    }
    public void sendSystemMessage(Component message) {}

    // Level membership and removal.
    public boolean isAddedToLevel() { return addedToLevel; }
    /** NeoForge hook; the host's level calls it when the entity joins. */
    public void onAddedToLevel() { addedToLevel = true; }
    public void onRemovedFromLevel() { addedToLevel = false; }
    public boolean isRemoved() { return removalReason != null; }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }

    // Teleporting.
    public boolean teleportTo(ServerLevel target, double tx, double ty, double tz, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        // The relatives set and setCamera are ignored in this stub, and motion is zeroed;
        // Minecraft applies the given relative flags to position and rotation.
        return teleport(new TeleportTransition(target, new Vec3(tx, ty, tz), Vec3.ZERO, yRot, xRot, TeleportTransition.DO_NOTHING)) != null;
    }
    /** Same level: moves in place. Another level: a copy of this entity joins it and this one is removed. */
    @Nullable public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        if (target == level) {
            snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.deltaMovement());
            transition.postTeleportTransition().onTransition(this);
            return this;
        }
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return null;
        Entity copy = type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.deltaMovement());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        transition.postTeleportTransition().onTransition(copy);
        return copy;
    }
    /** Copies the saved state (including the UUID) of another entity. */
    public void restoreFrom(Entity other) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, other.level.registryAccess());
        other.saveWithoutId(out);
        load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
    }

    // Saving.
    public boolean save(ValueOutput output) {
        // Any removal stops the save in this stub, even UNLOADED_TO_CHUNK, whose save flag is
        // true; Minecraft still saves an entity removed for a reason that allows saving.
        if (isRemoved()) return false;
        output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", DOUBLES, List.of(x, y, z));
        output.store("Motion", DOUBLES, List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", FLOATS, List.of(yRot, xRot));
        output.store("UUID", UUID_CODEC, uuid);
        output.putBoolean("OnGround", onGround);
        output.putInt("Fire", remainingFireTicks);
        if (noGravity) output.putBoolean("NoGravity", true);
        addAdditionalSaveData(output);
    }
    public void load(ValueInput input) {
        input.read("Pos", DOUBLES).filter(l -> l.size() == 3).ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
        input.read("Motion", DOUBLES).filter(l -> l.size() == 3).ifPresent(m -> setDeltaMovement(m.get(0), m.get(1), m.get(2)));
        input.read("Rotation", FLOATS).filter(l -> l.size() == 2).ifPresent(r -> { yRot = r.get(0); xRot = r.get(1); });
        input.read("UUID", UUID_CODEC).ifPresent(u -> uuid = u);
        onGround = input.getBooleanOr("OnGround", false);
        remainingFireTicks = input.getIntOr("Fire", 0);
        noGravity = input.getBooleanOr("NoGravity", false);
        readAdditionalSaveData(input);
    }
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + uuid + " @ " + x + "," + y + "," + z + "]"; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
    }
}
