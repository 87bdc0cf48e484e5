// Stand-in for NeoForge's AddClientReloadListenersEvent: collects client resource reload listeners by id.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    /**
     * Takes only a ResourceManagerReloadListener, where NeoForge's addListener accepts any
     * PreparableReloadListener.
     */
    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Duplicate reload listener " + id);
    }
    public Map<Identifier, ResourceManagerReloadListener> listeners() { return listeners; }
}
