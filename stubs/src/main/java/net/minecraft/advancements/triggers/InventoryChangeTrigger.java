// Stand-in for Minecraft's InventoryChangeTrigger: passes when the inventory holds an item matching each listed predicate.
package net.minecraft.advancements.triggers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class InventoryChangeTrigger {
    public static final Identifier ID = Identifier.withDefaultNamespace("inventory_changed");

    public void trigger(ServerPlayer player, Inventory inventory, ItemStack changed) {
        CriteriaTriggers.fire(player, ID, conditions -> matches(conditions, inventory));
    }

    private static boolean matches(JsonObject conditions, Inventory inventory) {
        if (!conditions.has("items")) return true;
        for (JsonElement predicate : conditions.getAsJsonArray("items")) {
            boolean found = false;
            for (int i = 0; i < inventory.getContainerSize() && !found; i++) found = itemMatches(predicate.getAsJsonObject(), inventory.getItem(i));
            if (!found) return false;
        }
        return true;
    }

    private static boolean itemMatches(JsonObject predicate, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Only item ids and tags are tested; the count, components and slots conditions that
        // Minecraft also checks are ignored.
        if (!predicate.has("items")) return true;
        JsonElement items = predicate.get("items");
        if (items.isJsonArray()) {
            for (JsonElement id : items.getAsJsonArray()) if (idMatches(id.getAsString(), stack)) return true;
            return false;
        }
        return idMatches(items.getAsString(), stack);
    }

    private static boolean idMatches(String id, ItemStack stack) {
        if (id.startsWith("#"))
            return stack.is(TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1))));
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Identifier.parse(id));
    }
}
