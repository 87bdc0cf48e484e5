/*
 * Keeps one active live preview in the static active field and talks to the server with payloads
 * tagged by a random session UUID. Building a preview closes the previous active one, builds the
 * request and sends it; tick sends it again periodically, and accept hands the server's reply to
 * the live panel only when the session matches. The live panel exists only when
 * ImmersiveBookPreviews reports book views enabled; without it nothing is sent, and render,
 * canExplore and accept do nothing.
 */
package net.priredor.rivencraft.client;

import java.util.UUID;

import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.network.BookPreviewPayload;
import net.priredor.rivencraft.network.DroppedBookActionPayload;
import net.priredor.rivencraft.network.ReleaseBookPreviewPayload;
import net.priredor.rivencraft.network.RequestBookPreviewPayload;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Owns the optional Immersive live preview for a currently displayed destination. */
public final class PortBookPreview {
    /**
     * Live panel contract; exploring and tick are no-ops by default.
     */
    interface LivePanel {
        void accept(LinkBookTarget destination);
        boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float partialTick);
        void close();
        default void exploring(boolean active) {}
        default void tick() {}
    }

    private static PortBookPreview active;
    /**
     * Tags requests and releases so that replies belonging to another session are ignored.
     */
    private final UUID session = UUID.randomUUID();
    private final RequestBookPreviewPayload request;
    private final LivePanel live;
    private int ticks;
    private boolean received, closed;
    private Identifier destination;

    PortBookPreview(InteractionHand hand, ItemStack book, UseBookStandPayload stand) {
        this(hand, book, stand, null);
    }

    PortBookPreview(InteractionHand hand, ItemStack book, UseBookStandPayload stand, DroppedBookActionPayload dropped) {
        Minecraft minecraft = Minecraft.getInstance();
        // No request is built without a level; a hand use sends BlockPos.ZERO as the stand
        // position, and the dropped-entity id is null unless a dropped book is given.
        this.request = minecraft.level == null ? null : new RequestBookPreviewPayload(session,
                hand == InteractionHand.OFF_HAND, stand != null, minecraft.level.dimension().identifier(),
                stand == null ? BlockPos.ZERO : stand.pos(), book.copy(),
                dropped == null ? null : dropped.entityUuid());
        boolean enabled = ImmersiveBookPreviews.bookViewsEnabled();
        this.live = enabled ? new ImmersiveLiveBookPanel() : null;
        // The previous preview is closed, which releases its server session, before this one takes
        // its place.
        if (active != null) active.close();
        active = this;
        this.sendRequest();
    }

    private void sendRequest() {
        if (closed || live == null || request == null || Minecraft.getInstance().getConnection() == null) return;
        ClientPacketDistributor.sendToServer(request);
    }

    /** Re-sends the preview request periodically, more often until a reply has arrived. */
    void tick() {
        ticks++;
        if (live != null) live.tick();
        // Before a reply, the request goes out at ticks 40, 80 and so on; after one, only when
        // ticks reaches a multiple of 200, counting from the same total.
        int interval = received ? 200 : 40;
        if (ticks % interval == 0) sendRequest();
    }

    /** Draws the live preview once a destination has been received. */
    boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float partialTick) {
        if (closed || !received || live == null) return false;
        // The panel's time value is the tick count plus the partial tick.
        return live.render(graphics, x, y, width, height, ticks + partialTick);
    }

    boolean canExplore() { return live != null && received && !closed; }
    void exploring(boolean enabled) { if (live != null) live.exploring(enabled); }

    public static void accept(BookPreviewPayload payload) {
        // Ignores replies that arrive after closing, that belong to another session or that carry
        // an invalid destination.
        if (active == null || active.closed || active.live == null || !active.session.equals(payload.session())
                || !payload.destination().valid()) return;
        active.destination = payload.destination().dimension();
        active.received = true;
        active.live.accept(payload.destination());
    }

    /** Closes the live panel and tells the server to release this preview session. */
    void close() {
        if (closed) return;
        closed = true;
        // A release is sent only when a live panel exists, since requests are never sent
        // otherwise.
        if (live != null) {
            live.close();
            if (Minecraft.getInstance().getConnection() != null)
                ClientPacketDistributor.sendToServer(new ReleaseBookPreviewPayload(session));
        }
        if (active == this) active = null;
    }

    public static void logout() { if (active != null) active.close(); }

    /**
     * True for a level whose dimension matches the received destination and which is not the
     * player's own level (or when there is no player), while the preview is open.
     */
    public static boolean shouldMute(ClientLevel level) {
        LocalPlayer player = Minecraft.getInstance().player;
        return active != null && !active.closed && active.destination != null
                && level.dimension().identifier().equals(active.destination)
                && (player == null || level != player.level());
    }
}
