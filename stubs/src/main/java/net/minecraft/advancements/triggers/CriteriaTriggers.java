// Stand-in for Minecraft's CriteriaTriggers: the triggers the mod's data uses, testing each advancement's criteria.
package net.minecraft.advancements.triggers;

import com.google.gson.JsonObject;
import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class CriteriaTriggers {
    private CriteriaTriggers() {}
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
    public static final RecipeUnlockedTrigger RECIPE_UNLOCKED = new RecipeUnlockedTrigger();

    /** Awards every criterion with this trigger id whose conditions pass, across the server's advancements. */
    static void fire(ServerPlayer player, Identifier trigger, Predicate<JsonObject> conditions) {
        var server = player.level().getServer();
        if (server == null) return;
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements())
            for (var entry : holder.value().criteria().entrySet()) {
                Criterion c = entry.getValue();
                if (c.trigger().equals(trigger) && conditions.test(c.conditions())) player.getAdvancements().award(holder, entry.getKey());
            }
    }
}
