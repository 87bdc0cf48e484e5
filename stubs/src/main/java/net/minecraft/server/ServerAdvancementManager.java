// Stand-in for Minecraft's ServerAdvancementManager: the advancements loaded from data packs, by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    public final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    /**
     * Not in Minecraft, where this map is filled on data-pack reload.
     */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
