// Stand-in for Minecraft's TicketStorage: saved chunk tickets of a level, with an active/deactivated flag.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class TicketStorage extends SavedData {
    public static final Codec<TicketStorage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.listOf().fieldOf("tickets").forGetter(t -> t.tickets),
            Codec.BOOL.fieldOf("deactivated").forGetter(t -> t.deactivated)
    ).apply(i, TicketStorage::new));
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("chunk_tickets"), TicketStorage::new, CODEC);

    private final List<Long> tickets;
    private boolean deactivated;

    public TicketStorage() { this(List.of(), false); }
    private TicketStorage(List<Long> tickets, boolean deactivated) { this.tickets = new ArrayList<>(tickets); this.deactivated = deactivated; }

    /**
     * Here this only sets the flag and marks the data dirty, leaving the ticket list untouched,
     * whereas Minecraft moves the tickets into a separate deactivated set.
     */
    public void deactivateTicketsOnClosing() { deactivated = true; setDirty(); }
    public void activateAllDeactivatedTickets() { deactivated = false; setDirty(); }
}
