/*
 * Shows a linking book as a two-page book. The constructors record a copy of the book and its link
 * target, and for stand or dropped books they also record the request that opened the screen; a
 * present target marks the book as bound. On page 0 a bound book shows the link panel with its
 * title, destination and block coordinates. A click on that panel sends a use request along the
 * route matching how the screen was opened, then closes the screen. An unbound book that is not on
 * a stand gets a name box with Bind and Cancel, which sends a bind request; page 1 shows only the
 * left-page artwork and hides every widget.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.network.BindLinkingBookPayload;
import net.priredor.rivencraft.network.DroppedBookActionPayload;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.priredor.rivencraft.network.UseLinkingBookPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class PortLinkingBookScreen extends Screen {
    private static final int WIDTH = 327;
    private static final int HEIGHT = 199;
    private static final int TEXT_COLOR = 0xFF3B281B;

    private final InteractionHand hand;
    private final ItemStack book;
    private final boolean bound;
    private final LinkBookTarget target;
    private final boolean returnLink;
    private final Component destination;
    private int pageIndex;
    private final PortLegacyLinkPanel linkPanel = new PortLegacyLinkPanel();
    private final PortBookExploration exploration = new PortBookExploration(this.linkPanel);
    private UseBookStandPayload standSource;
    private DroppedBookActionPayload droppedSource;
    private EditBox titleInput;

    public PortLinkingBookScreen(InteractionHand hand, ItemStack book) {
        super(book.getHoverName());
        this.hand = hand;
        // Works from a copy, so changes to the held stack after opening do not alter what the
        // screen shows.
        this.book = book.copy();
        this.target = book.get(Rivencraft.LINK_BOOK_TARGET.get());
        this.bound = this.target != null;
        this.destination = this.bound ? LinkingBookItem.destinationName(book, this.target) : Component.empty();
        Component customName = book.get(DataComponents.CUSTOM_NAME);
        // A return link is recognised only by a translatable custom name with this key; a
        // plain-text name with the same wording does not count. Return links skip the title line
        // when rendered.
        this.returnLink = customName != null && customName.getContents() instanceof TranslatableContents translated
                && translated.getKey().equals("item.rivencraft.linking_book.return");
    }

    public PortLinkingBookScreen(UseBookStandPayload source) {
        this(InteractionHand.MAIN_HAND, source.book());
        // Set after the delegating constructor, so init already sees the stand source. Both source
        // constructors fix the hand to the main hand.
        this.standSource = source;
    }

    public PortLinkingBookScreen(DroppedBookActionPayload source) {
        this(InteractionHand.MAIN_HAND, source.book());
        this.droppedSource = source;
    }

    @Override
    protected void init() {
        // Init can run more than once for the same screen. linkPanel.open keeps an existing
        // preview, and the closing updatePageControls reapplies page visibility because pageIndex
        // survives a re-init.
        if (this.bound) {
            this.linkPanel.open(this.hand, this.book, this.standSource, this.droppedSource);
            this.exploration.attach(
                    this,
                    widget -> addRenderableWidget(widget),
                    (this.width - WIDTH) / 2,
                    (this.height - HEIGHT) / 2,
                    this.standSource != null || this.droppedSource != null
            );
            updatePageControls();
            return;
        }
        // An unbound book on a stand gets no widgets; its page text asks for the book to be
        // removed instead.
        if (this.standSource != null) {
            return;
        }
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        this.titleInput = new EditBox(this.font, left + 40, top + 69, 110, 20, Component.literal("Linking Book name"));
        // The name is capped at 32 characters; bind strips it and ignores an empty result.
        this.titleInput.setMaxLength(32);
        this.titleInput.setHint(Component.literal("Name this link"));
        addRenderableWidget(this.titleInput);
        setInitialFocus(this.titleInput);
        addRenderableWidget(Button.builder(Component.literal("Bind"), button -> bind())
                .bounds(left + 40, top + 100, 53, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(left + 97, top + 100, 53, 20)
                .build());
        updatePageControls();
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        PortLegacyBookArtwork.drawCover(graphics, left, top, false);
        if (this.pageIndex > 0) {
            PortLegacyBookArtwork.drawLeftPage(graphics, left, top);
        } else {
            if (this.bound) {
                graphics.nextStratum();
                this.linkPanel.render(graphics, left, top, partialTick);
                graphics.nextStratum();
            }
            PortLegacyBookArtwork.drawPanelPage(graphics, left, top);
            // Clips the page text to the area from (38, 38) to (154, 174) relative to the book, so
            // long names cannot spill off the page.
            graphics.enableScissor(left + 38, top + 38, left + 154, top + 174);
            if (this.bound) {
                int y = top + 40;
                // Each drawText returns the y below its text, and the next line is spaced from
                // that. Return links start directly with the destination, which is indented ten
                // pixels further.
                if (!this.returnLink) {
                    y = PortLegacyBookArtwork.drawText(
                            graphics,
                            this.font,
                            this.title,
                            left + 40,
                            y,
                            110,
                            TEXT_COLOR
                    ) + 4;
                }
                y = PortLegacyBookArtwork.drawText(
                        graphics,
                        this.font,
                        this.destination,
                        left + 50,
                        y,
                        100,
                        TEXT_COLOR
                ) + 10;
                // BlockPos.containing floors each coordinate, so a target x of -0.5 shows as -1.
                BlockPos pos = BlockPos.containing(this.target.x(), this.target.y(), this.target.z());
                PortLegacyBookArtwork.drawText(
                        graphics,
                        this.font,
                        Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ()),
                        left + 40,
                        y,
                        110,
                        TEXT_COLOR
                );
            } else {
                PortLegacyBookArtwork.drawText(
                        graphics,
                        this.font,
                        Component.literal(this.standSource == null ? "Name this Linking Book" : "Remove book to bind"),
                        left + 40,
                        top + 43,
                        110,
                        TEXT_COLOR
                );
            }
            graphics.disableScissor();
        }
        graphics.nextStratum();
        PortLegacyBookArtwork.drawCounter(graphics, this.font, left, top, this.pageIndex, 1);
        // Widgets are drawn after the book artwork so they appear on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Page turning and linking react only to button 0, the left button in GLFW numbering.
        // Other buttons fall through to the default handling.
        if (event.button() == 0) {
            int left = (this.width - WIDTH) / 2;
            int top = (this.height - HEIGHT) / 2;
            // The click is passed relative to the book's corner, and a nonzero turn direction
            // takes precedence over a click on the link panel.
            int direction = PortLegacyBookArtwork.turnDirection(
                    event.x() - left,
                    event.y() - top,
                    this.pageIndex,
                    1
            );
            if (direction != 0) {
                turnPage(direction);
                return true;
            }
            if (this.bound
                    && this.pageIndex == 0
                    && PortLegacyLinkPanel.contains(event.x() - left, event.y() - top)) {
                // The use request goes back the way the book came: a dropped book sends USE with
                // empty text, a stand resends its own opening payload, and a held book sends
                // whether it is in the off hand.
                if (this.droppedSource != null) {
                    ClientDroppedBooks.send(this.droppedSource, DroppedBookActionPayload.Action.USE, "");
                } else if (this.standSource != null) {
                    ClientPacketDistributor.sendToServer(this.standSource, new CustomPacketPayload[0]);
                } else {
                    ClientPacketDistributor.sendToServer(new UseLinkingBookPayload(this.hand == InteractionHand.OFF_HAND),
                            new CustomPacketPayload[0]);
                }
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void turnPage(int direction) {
        // Keeps the index in 0..1. Stepping past either end leaves the index unchanged, so no
        // sound plays and widget visibility is not touched; for example, -1 on page 0 clamps to 0
        // and returns.
        int next = Math.clamp(this.pageIndex + direction, 0, 1);
        if (next == this.pageIndex) {
            return;
        }
        this.pageIndex = next;
        this.minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.65F));
        updatePageControls();
    }

    private void updatePageControls() {
        // Every widget, including any the exploration added through the callback given in init, is
        // shown only on page 0. This means Bind, Cancel and the name box cannot be used from page
        // 1.
        for (Renderable widget : this.renderables) {
            if (widget instanceof AbstractWidget control) {
                control.visible = this.pageIndex == 0;
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is handled first so the screen closes even while the name box has focus.
        if (event.isEscape()) {
            return super.keyPressed(event);
        }
        // A focused, visible name box takes every other key, so arrow keys move its cursor instead
        // of turning pages.
        if (this.titleInput != null && this.titleInput.isFocused() && this.titleInput.visible) {
            return this.titleInput.keyPressed(event);
        }
        if (event.isLeft()) {
            turnPage(-1);
            return true;
        }
        if (event.isRight()) {
            turnPage(1);
            return true;
        }
        return super.keyPressed(event);
    }

    public void tick() {
        // Closes once the dropped book is no longer present on the client.
        if (this.droppedSource != null && !ClientDroppedBooks.present(this.droppedSource)) {
            onClose();
            return;
        }
        if (this.bound) {
            this.linkPanel.tick();
        }
        // Exploration is told on each tick whether page 0 is showing.
        this.exploration.tick(this.pageIndex == 0);
    }

    @Override
    public void removed() {
        // While exploration reports active, the preview and exploration are left running;
        // otherwise both are shut down as the screen goes away.
        if (!this.exploration.active()) {
            this.exploration.stop();
            this.linkPanel.close();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the open book.
        return false;
    }

    private void bind() {
        // Only screens built with the name box can reach a bind; stand-sourced and bound screens
        // have no name box.
        if (this.titleInput == null) {
            return;
        }
        String name = this.titleInput.getValue().strip();
        // An empty or whitespace-only name sends nothing and leaves the screen open.
        if (name.isEmpty()) {
            return;
        }
        if (this.droppedSource != null) {
            ClientDroppedBooks.send(this.droppedSource, DroppedBookActionPayload.Action.BIND, name);
        } else {
            ClientPacketDistributor.sendToServer(new BindLinkingBookPayload(this.hand == InteractionHand.OFF_HAND, name),
                    new CustomPacketPayload[0]);
        }
        onClose();
    }
}
