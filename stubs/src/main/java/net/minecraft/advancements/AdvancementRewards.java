// Stand-in for Minecraft's AdvancementRewards: the recipes an advancement unlocks when done.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;

public record AdvancementRewards(List<ResourceKey<Recipe<?>>> recipes) {
    public void grant(ServerPlayer player) { if (!recipes.isEmpty()) player.awardRecipesByKey(recipes); }
}
