// Stand-in for Minecraft's Advancement: criteria, requirements and rewards, read from a data-pack JSON file.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

public record Advancement(Optional<Identifier> parent, Map<String, Criterion> criteria, AdvancementRequirements requirements, AdvancementRewards rewards) {
    /** Reads the JSON form of an advancement (parent, criteria, requirements, rewards.recipes); display data is ignored. */
    public static Advancement fromJson(JsonObject json) {
        Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        if (json.has("criteria")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            criteria.put(e.getKey(), new Criterion(Identifier.parse(c.get("trigger").getAsString()),
                    c.has("conditions") ? c.getAsJsonObject("conditions") : new JsonObject()));
        }
        AdvancementRequirements requirements;
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : group.getAsJsonArray()) names.add(name.getAsString());
                groups.add(names);
            }
            requirements = new AdvancementRequirements(groups);
        } else requirements = AdvancementRequirements.allOf(criteria.keySet());
        List<ResourceKey<Recipe<?>>> recipes = new ArrayList<>();
        if (json.has("rewards") && json.getAsJsonObject("rewards").has("recipes"))
            for (JsonElement r : json.getAsJsonObject("rewards").getAsJsonArray("recipes"))
                recipes.add(ResourceKey.create(Registries.RECIPE, Identifier.parse(r.getAsString())));
        // Only recipe rewards are kept; Minecraft's rewards also carry experience, loot and a
        // function.
        return new Advancement(parent, criteria, requirements, new AdvancementRewards(recipes));
    }
}
