/*
 * Replaces ordinary item entities holding a linking or descriptive book with DroppedBookEntity, on
 * the server only. onJoin listens at the lowest priority and defers the swap to a scheduled server
 * task instead of replacing the entity during its join. The task re-checks that the level and item
 * are still current before adding the replacement and discarding the original.
 */
package net.priredor.rivencraft.event;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "rivencraft")
public final class DroppedBookConversionHandler {
    private DroppedBookConversionHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // DroppedBookEntity instances are skipped so a replacement joining the level does not
        // trigger another conversion.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ItemEntity item)
                || item instanceof DroppedBookEntity || !isBook(item.getItem())) return;

        level.getServer().schedule(new TickTask(0, () -> {
            // Before the task runs, the item may have been removed, moved to another level or had
            // its stack changed, or the level replaced; any of these cancels the swap.
            if (level.getServer().getLevel(level.dimension()) != level || item.isRemoved()
                    || !item.isAddedToLevel() || item.level() != level || !isBook(item.getItem())) return;
            DroppedBookEntity replacement = DroppedBookEntity.fromDrop(item);
            // The original is discarded only if the replacement was accepted, so a failed add
            // leaves the original item in the world.
            if (level.addFreshEntity(replacement)) item.discard();
        }));
    }

    private static boolean isBook(ItemStack stack) {
        return stack.is(Rivencraft.LINKING_BOOK.get()) || stack.is(Rivencraft.DESCRIPTIVE_BOOK.get());
    }
}
