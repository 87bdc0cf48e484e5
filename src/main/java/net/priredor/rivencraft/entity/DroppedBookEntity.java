/*
 * Represents a book lying on the ground as an item entity that cannot be collected by walking into
 * it. A player opens it by interacting with it, or picks it up by interacting while sneaking. It
 * also takes damage slowly over time and every tick it is wet. Instances come from the position
 * constructor or from fromDrop, which clones an ordinary ItemEntity. validated re-checks a book
 * that a client refers to by entity id, UUID and stack before the server acts on it, and the decay
 * counter is saved with the entity.
 */
package net.priredor.rivencraft.entity;

import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.network.PortBookNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class DroppedBookEntity extends ItemEntity {
    /**
     * Ticks between slow-decay hits; at 20 ticks per second, 10000 ticks is about 500 seconds.
     */
    private static final int SLOW_DECAY_INTERVAL = 10000;

    /**
     * Server ticks since the last slow-decay hit, kept within 0..SLOW_DECAY_INTERVAL-1 by tick and
     * readAdditionalSaveData.
     */
    private int decayTicks;

    public DroppedBookEntity(EntityType<? extends DroppedBookEntity> type, Level level) {
        super(type, level);
    }

    public DroppedBookEntity(Level level, Vec3 position, ItemStack book) {
        this(Rivencraft.DROPPED_BOOK.get(), level);
        // Placed a quarter block above the given position with no motion, so it settles in place
        // rather than being thrown.
        setPos(position.x, position.y + 0.25D, position.z);
        setDeltaMovement(Vec3.ZERO);
        setItem(book);
        // Turns off the vanilla despawn timer, so the decay in tick takes its place.
        setUnlimitedLifetime();
        // One second (20 ticks) must pass before even a sneaking pickup can succeed.
        setPickUpDelay(20);
    }

    public static DroppedBookEntity fromDrop(ItemEntity source) {
        DroppedBookEntity book = new DroppedBookEntity(Rivencraft.DROPPED_BOOK.get(), source.level());
        // restoreFrom copies the source's state, then a fresh UUID is set because the source is
        // still in the level until the caller discards it; the item is copied so the two entities
        // never share one stack.
        book.restoreFrom(source);
        book.setUUID(UUID.randomUUID());
        book.setItem(source.getItem().copy());
        book.setUnlimitedLifetime();
        return book;
    }

    @Override
    public void playerTouch(Player player) {
        // Written books may only be opened deliberately, never picked up by walking.
    }

    /**
     * Makes the entity targetable by the crosshair so interact can be reached, but only while it
     * still holds a non-empty stack.
     */
    @Override
    public boolean isPickable() {
        return !isRemoved() && !getItem().isEmpty();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        // The client reports success without acting; only the server opens the book or performs
        // the pickup.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // 64.0 is a squared distance, i.e. 8 blocks; dead players, spectators, non-server players
        // and removed or emptied books all get PASS.
        if (!(player instanceof ServerPlayer serverPlayer) || !player.isAlive() || player.isSpectator()
                || player.distanceToSqr(this) > 64.0D || isRemoved() || getItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        // Sneaking runs the vanilla touch pickup that the override above suppresses; otherwise the
        // book screen is sent through the networking code.
        if (player.isShiftKeyDown()) super.playerTouch(player);
        else PortBookNetworking.openDroppedBook(serverPlayer, this);
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns the book only if every check passes, else null: the id must resolve in the player's
     * level to a live, added DroppedBookEntity whose UUID matches, so a reused id is rejected,
     * within 8 blocks and still holding a stack equal to expectedBook by ItemStack.matches.
     */
    public static DroppedBookEntity validated(ServerPlayer player, int entityId, UUID uuid, ItemStack expectedBook) {
        Entity entity = player.level().getEntity(entityId);
        return player.isAlive() && !player.isSpectator()
                && entity instanceof DroppedBookEntity book && !book.isRemoved() && !book.getItem().isEmpty()
                && book.isAddedToLevel() && book.getUUID().equals(uuid)
                && player.distanceToSqr(book) <= 64.0D
                && ItemStack.matches(book.getItem(), expectedBook) ? book : null;
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick can remove the entity, so removal is checked after it; client-side ticks skip
        // decay entirely.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;

        // Example: with the counter at 9999, the next tick reaches 10000, resets it to 0 and deals
        // one starvation hit.
        if (++decayTicks >= SLOW_DECAY_INTERVAL) {
            decayTicks = 0;
            hurtServer(level, damageSources().starve(), 1.0F);
        }
        // Rechecked because the starvation hit may have removed the entity; water or rain add one
        // more hit on every tick.
        if (!isRemoved() && isInWaterOrRain()) hurtServer(level, damageSources().drown(), 1.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("BookDecayTicks", decayTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Clamping keeps a bad or missing saved value within 0..9999, so a loaded counter never
        // delays the next hit by more than one interval.
        decayTicks = Math.clamp(input.getIntOr("BookDecayTicks", 0), 0, SLOW_DECAY_INTERVAL - 1);
    }
}
