// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec, direction and server-side handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

public class PayloadRegistrar {
    /** A registered payload: its codec, whether it goes to the client, and the handler for server-bound ones. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              boolean toClient, @Nullable IPayloadHandler<T> serverHandler, String version) {}

    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return add(new Registration<>(type, codec, true, null, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, false, handler, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        REGISTRATIONS.put(registration.type().id(), registration);
        return this;
    }

    /** The registration of a payload type, or null if none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> @Nullable Registration<T> registration(CustomPacketPayload.Type<T> type) {
        return (Registration<T>) REGISTRATIONS.get(type.id());
    }

    /** Encodes the payload with its registered codec and decodes a copy, as a trip over the wire does. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(T payload, RegistryAccess registries) {
        Registration<T> registration = registration((CustomPacketPayload.Type<T>) payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries, ConnectionType.NEOFORGE);
        try {
            registration.codec().encode(buffer, payload);
            T copy = registration.codec().decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " unread bytes");
            return copy;
        } finally {
            buffer.release();
        }
    }
}
