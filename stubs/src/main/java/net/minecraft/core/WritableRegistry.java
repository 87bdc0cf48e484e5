// Stand-in for Minecraft's WritableRegistry: a registry that accepts new entries and tag bindings.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import java.util.List;
import java.util.Map;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Replaces every tag of this registry with the given contents (the data-pack tag files). */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);
}
