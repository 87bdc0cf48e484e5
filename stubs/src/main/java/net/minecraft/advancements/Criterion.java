// Stand-in for Minecraft's Criterion: a trigger id and its JSON conditions, tested by the trigger.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.resources.Identifier;

public record Criterion(Identifier trigger, JsonObject conditions) {}
