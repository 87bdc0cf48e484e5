// Stand-in for NeoForge's TagsUpdatedEvent: posted after tags are (re)loaded, with the registries that carry them.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final HolderLookup.Provider registries;
    private final UpdateCause cause;

    public TagsUpdatedEvent(HolderLookup.Provider registries, UpdateCause cause) {
        this.registries = registries;
        this.cause = cause;
    }

    public HolderLookup.Provider getRegistries() { return registries; }
}
