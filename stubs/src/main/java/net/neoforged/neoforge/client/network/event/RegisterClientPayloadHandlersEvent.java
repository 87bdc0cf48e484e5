// Stand-in for NeoForge's RegisterClientPayloadHandlersEvent: the client-side handler for each S->C payload type.
package net.neoforged.neoforge.client.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, IPayloadHandler<?>> handlers = new LinkedHashMap<>();

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        if (handlers.putIfAbsent(type.id(), handler) != null)
            throw new IllegalStateException("Duplicate client payload handler for " + type.id());
    }

    /** Hands a decoded payload to its client handler; returns false when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> boolean handle(T payload, IPayloadContext context) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) handlers.get(payload.type().id());
        if (handler == null) return false;
        // Calls the handler at once on the calling thread; by default NeoForge runs client payload
        // handlers on the main client thread.
        handler.handle(payload, context);
        return true;
    }
}
