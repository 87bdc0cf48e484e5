// Stand-in for NeoForge's RegisterEvent: mod-bus event posted once per registry at the host's register phase;
// DeferredRegisters listen for it and fill the registry.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** The registry being filled, or null if this event is for another registry. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Host hook: posts one RegisterEvent per built-in registry on the mod bus; data components, sounds, blocks and items go first. */
    public static void postAll(IEventBus modBus) {
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.BLOCK, Registries.ITEM))
            order.add(BuiltInRegistries.REGISTRY.getValue(key.identifier()));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (!order.contains(registry)) order.add(registry);
        for (Registry<?> registry : order) modBus.post(new RegisterEvent(registry.key(), registry));
    }
}
