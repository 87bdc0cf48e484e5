// Stand-in for Minecraft's Explosion: a simple sphere that removes allowed blocks (with drops) and damages entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }

    private final Level level;
    @Nullable private final Entity source;
    @Nullable private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction interaction;
    public final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, ExplosionDamageCalculator calculator,
            Vec3 center, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageSource = damageSource; this.calculator = calculator;
        this.center = center; this.radius = radius; this.fire = fire; this.interaction = interaction;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }

    public void explode() {
        // A solid sphere with fixed power; Minecraft casts rays weakened randomly and by each
        // block passed, so shielded blocks can survive there.
        int r = (int) Math.ceil(radius);
        BlockPos origin = BlockPos.containing(center.x, center.y, center.z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = origin.offset(dx, dy, dz);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > radius || !level.isInWorldBounds(pos) || !level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            FluidState fluid = level.getFluidState(pos);
            if (state.isAir() && fluid.isEmpty()) continue;
            float power = (float) (radius * 1.3F - distance * 0.75F);
            power -= (calculator.getBlockExplosionResistance(this, level, pos, state, fluid).orElse(0F) + 0.3F) * 0.3F;
            if (power > 0 && calculator.shouldBlockExplode(this, level, pos, state, power)) toBlow.add(pos);
        }
        // Every mode but KEEP destroys here, TRIGGER_BLOCK included, and the fire flag is ignored.
        if (interaction != BlockInteraction.KEEP)
            for (BlockPos pos : toBlow) {
                BlockState state = level.getBlockState(pos);
                Block.dropResources(state, level, pos, level.getBlockEntity(pos));
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        if (level instanceof ServerLevel server) {
            double reach = radius * 2.0;
            AABB box = new AABB(center.x - reach, center.y - reach, center.z - reach, center.x + reach, center.y + reach, center.z + reach);
            for (Entity entity : level.getEntities(source, box)) {
                if (!calculator.shouldDamageEntity(this, entity)) continue;
                // Exposure is always 1 and no knockback follows; Minecraft uses the share of the
                // entity the blast reaches.
                float amount = calculator.getEntityDamageAmount(this, entity, 1.0F);
                if (amount > 0) entity.hurtServer(server, damageSource != null ? damageSource : server.damageSources().explosion(this), amount);
            }
        }
    }
}
