/*
 * Shows a linking book, either held in a hand or read from a book stand, and switches layout on
 * whether the book already carries a link target. An unbound book gets a title box with bind and
 * cancel buttons that send a bind request. A bound book gets a destination preview requested from
 * the server in init, and clicking the preview sends a use request. Server preview payloads reach
 * the preview through acceptPreview. While exploring, the screen is handed to
 * ClientBookExploreOverlay, and movingToExploreOverlay keeps removed() from closing the preview
 * until returnFromExploreOverlay or abandonExploreOverlay runs.
 */
package net.priredor.rivencraft.client.screen;

import java.util.Objects;

import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.client.ClientBookExploreOverlay;
import net.priredor.rivencraft.client.preview.DestinationPreviewRenderer;
import net.priredor.rivencraft.client.preview.DestinationPreviewRenderers;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.network.BindLinkingBookPayload;
import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.priredor.rivencraft.network.ReleaseLinkPreviewPayload;
import net.priredor.rivencraft.network.RequestLinkPreviewPayload;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.priredor.rivencraft.network.UseLinkingBookPayload;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LinkingBookScreen extends Screen implements ExplorableBookScreen {
    /**
     * Opaque ARGB colour shared by every text helper below, always drawn without shadow.
     */
    private static final int BOOK_TEXT_COLOR = 0xFF3B281B;
    /**
     * Book size in GUI pixels; every layout offset in this class is relative to the centred
     * top-left corner derived from these two sizes.
     */
    private static final int BOOK_WIDTH = 327;
    private static final int BOOK_HEIGHT = 199;
    /**
     * Preview rectangle relative to the book corner; the same bounds are used for drawing and as
     * the click area that triggers link().
     */
    private static final int PREVIEW_X = 173;
    private static final int PREVIEW_Y = 20;
    private static final int PREVIEW_WIDTH = 132;
    private static final int PREVIEW_HEIGHT = 83;
    private static final Component EXPLORE_ICON = Component.literal("👁");

    private final InteractionHand hand;
    private final ItemStack book;
    /**
     * Null means the book is unbound, which selects the naming layout in init and renderBook.
     */
    private final LinkTarget target;
    /**
     * Null when opened from a hand; when set, exploring is disabled and link() sends a stand
     * payload instead of a hand payload.
     */
    private final BlockPos bookStandPos;
    /**
     * Created lazily in init and kept across re-inits, so it is only cleared by removed() or
     * abandonExploreOverlay().
     */
    private DestinationPreviewRenderer preview;
    private EditBox titleInput;
    private Button exploreButton;
    private Button bindButton;
    private Button cancelButton;
    /**
     * Only 0 or 1 are ever set, both through turnPage.
     */
    private int pageIndex;
    /**
     * Set just before this screen is closed for the explore overlay so that removed() leaves the
     * preview open.
     */
    private boolean movingToExploreOverlay;

    public LinkingBookScreen(InteractionHand hand, ItemStack book) {
        super(book.getHoverName());
        this.hand = hand;
        this.book = book;
        this.target = book.get(ModDataComponents.LINK_TARGET.get());
        // A null stand position marks hand mode for every later branch.
        this.bookStandPos = null;
    }

    public LinkingBookScreen(BlockPos bookStandPos, ItemStack book) {
        super(book.getHoverName());
        // With a stand the hand flags sent to the server come out false, because each one checks
        // bookStandPos or is computed as main hand.
        this.hand = InteractionHand.MAIN_HAND;
        this.book = book;
        this.target = book.get(ModDataComponents.LINK_TARGET.get());
        // Stored as an immutable position so a mutable caller position cannot shift it later.
        this.bookStandPos = bookStandPos.immutable();
    }

    @Override
    protected void init() {
        // Centres the book; for a screen 427 wide, left = (427 - 327) / 2 = 50.
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        if (this.target == null) {
            int leftPage = left + 40;
            this.titleInput = new EditBox(this.font, leftPage, top + 69, 110, 20, Component.translatable("screen.rivencraft.book.title"));
            this.titleInput.setMaxLength(32);
            this.titleInput.setHint(Component.translatable("screen.rivencraft.book.title_hint"));
            this.addRenderableWidget(this.titleInput);
            this.setInitialFocus(this.titleInput);

            this.bindButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("screen.rivencraft.book.bind"),
                            button -> bind())
                    .bounds(leftPage, top + 100, 53, 20).build());

            this.cancelButton = this.addRenderableWidget(Button.builder(
                            Component.translatable("gui.cancel"),
                            button -> onClose())
                    .bounds(leftPage + 57, top + 100, 53, 20).build());

            // init can run again after a page turn, so widget visibility is restored from
            // pageIndex rather than assumed to be page 0.
            this.titleInput.visible = this.pageIndex == 0;
            this.bindButton.visible = this.pageIndex == 0;
            this.cancelButton.visible = this.pageIndex == 0;
        } else {
            // On a re-init the existing preview is kept, so the preview request below is sent only
            // once per preview instance.
            boolean requestPreview = this.preview == null;
            if (requestPreview) {
                this.preview = DestinationPreviewRenderers.create();
            }

            if (this.preview.supportsExploration()) {
                this.exploreButton = this.addRenderableWidget(Button.builder(
                                EXPLORE_ICON,
                                button -> enterExploreOverlay())
                        .bounds(left + 229, top + 145, 20, 20)
                        .tooltip(Tooltip.create(Component.translatable("screen.rivencraft.book.explore")))
                        .build());
                // The button still appears on a book stand but cannot be pressed there.
                this.exploreButton.active = bookStandPos == null;
                this.exploreButton.visible = this.pageIndex == 0;
            }

            if (requestPreview) {
                // Sends a constant false, whether a stand is used, whether it is the off hand in
                // hand mode, the stand position or BlockPos.ZERO, and whether the preview can
                // explore.
                PacketDistributor.sendToServer(new RequestLinkPreviewPayload(
                        false,
                        bookStandPos != null,
                        bookStandPos == null && hand == InteractionHand.OFF_HAND,
                        bookStandPos == null ? BlockPos.ZERO : bookStandPos,
                        this.preview.supportsExploration()));
            }
        }
    }

    @Override
    public void tick() {
        if (this.preview != null) {
            this.preview.tick();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the book is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBook(graphics, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);

        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        // The strip from top + 164 to top + 194 holds the page corners; these bounds match the
        // click handling in mouseClicked.
        if (mouseY >= top + 164 && mouseY < top + 195) {
            if (this.pageIndex > 0 && mouseX >= left + 7 && mouseX < left + 35) {
                graphics.renderTooltip(this.font, Component.translatable("screen.rivencraft.book.previous_page"), mouseX, mouseY);
            } else if (this.pageIndex == 0 && mouseX >= left + 293 && mouseX < left + 320) {
                graphics.renderTooltip(this.font, Component.translatable("screen.rivencraft.book.next_page"), mouseX, mouseY);
            }
        }
    }

    private void renderBook(GuiGraphics graphics, float partialTick) {
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;

        LegacyBookArtwork.drawCover(graphics, left, top, false);
        if (this.pageIndex > 0) {
            LegacyBookArtwork.drawLeftPage(graphics, left, top);
        } else {
            // The preview is drawn before the panel art, so the panel is layered over it.
            if (this.target != null && this.preview != null) {
                this.preview.render(graphics, left + PREVIEW_X, top + PREVIEW_Y,
                        PREVIEW_WIDTH, PREVIEW_HEIGHT, partialTick);
            }
            LegacyBookArtwork.drawPanelPage(graphics, left, top);
            // Clips the left page text to the box from (left + 38, top + 38) to (left + 154, top +
            // 174) so long names cannot spill out.
            graphics.enableScissor(left + 38, top + 38, left + 154, top + 174);
            if (this.target == null) {
                drawWrappedWithoutShadow(graphics, Component.translatable("screen.rivencraft.book.name_prompt"),
                        left + 40, top + 43, 110);
            } else {
                int x = left + 40;
                Component customName = this.book.get(DataComponents.CUSTOM_NAME);
                // A return link is recognised by a translatable custom name with the return key;
                // its title line is skipped and the destination moves up.
                boolean returnLink = customName != null
                        && customName.getContents() instanceof TranslatableContents translated
                        && translated.getKey().equals("item.rivencraft.linking_book.return");
                if (!returnLink) {
                    drawWrappedWithoutShadow(graphics, this.title, x, top + 40, 110);
                }
                // With top = 20 the destination sits at y 78, or 60 for a return link, and the
                // coordinates are drawn 28 pixels lower.
                int destinationY = returnLink ? top + 40 : top + 58;
                drawWrappedWithoutShadow(graphics, LinkingBookItem.destinationName(this.book, this.target), x + 10, destinationY, 100);
                BlockPos pos = this.target.location().pos();
                drawWrappedWithoutShadow(graphics, Component.literal(
                        pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), x, destinationY + 28, 110);
            }
            graphics.disableScissor();
        }
        // Shows "0/1" or "1/1", centred on left + 165.
        String counter = this.pageIndex + "/1";
        graphics.drawString(this.font, counter, left + 165 - this.font.width(counter) / 2,
                top + 185, 0xFF000000, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While exploring, a right click resets the view and consumes the click before any other
        // handling.
        if (this.preview != null && this.preview.isExploring() && button == 1) {
            resetExploration();
            return true;
        }
        if (button == 0) {
            int left = (this.width - BOOK_WIDTH) / 2;
            int top = (this.height - BOOK_HEIGHT) / 2;
            // A left click inside the preview on page 0 of a bound book links at once and closes
            // the screen.
            if (this.pageIndex == 0 && this.target != null
                    && mouseX >= left + PREVIEW_X && mouseX < left + PREVIEW_X + PREVIEW_WIDTH
                    && mouseY >= top + PREVIEW_Y && mouseY < top + PREVIEW_Y + PREVIEW_HEIGHT) {
                link();
                return true;
            }
            if (mouseY >= top + 164 && mouseY < top + 195) {
                if (this.pageIndex > 0 && mouseX >= left + 7 && mouseX < left + 35) {
                    turnPage(0);
                    return true;
                }
                if (this.pageIndex == 0 && mouseX >= left + 293 && mouseX < left + 320) {
                    turnPage(1);
                    return true;
                }
            }
        }
        // Anything not handled above goes to the widgets, such as the title box and buttons.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void turnPage(int page) {
        // Turning to the current page does nothing, so no sound is played.
        if (this.pageIndex == page) return;
        this.pageIndex = page;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.65F));
        // Each widget may be null depending on whether the book is bound and the preview can
        // explore, so each one is checked separately.
        if (this.titleInput != null) this.titleInput.visible = this.pageIndex == 0;
        if (this.bindButton != null) this.bindButton.visible = this.pageIndex == 0;
        if (this.cancelButton != null) this.cancelButton.visible = this.pageIndex == 0;
        if (this.exploreButton != null) this.exploreButton.visible = this.pageIndex == 0;
    }

    @Override
    public void removed() {
        // Skipped while moving to the overlay, since the overlay keeps using the same preview.
        if (this.preview != null && !movingToExploreOverlay) {
            if (this.preview.supportsExploration()) {
                // The release is sent only when exploration is supported, matching the flag sent
                // with the request in init.
                PacketDistributor.sendToServer(new ReleaseLinkPreviewPayload());
            }
            this.preview.close();
            this.preview = null;
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While exploring, a left-button drag rotates the preview by the drag deltas.
        if (this.preview != null && this.preview.isExploring() && button == 0) {
            this.preview.rotate(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Page turning by arrow key is suppressed while the title box has focus, so the arrows
        // still move the text cursor.
        if (this.titleInput == null || !this.titleInput.isFocused()) {
            // 263 and 262 are the left and right arrow keys
            if (keyCode == 263 && this.pageIndex > 0) {
                turnPage(0);
                return true;
            }
            if (keyCode == 262 && this.pageIndex == 0) {
                turnPage(1);
                return true;
            }
        }
        // The preview gets the key first; if it does not consume it, the default screen handling,
        // such as closing, applies.
        return (this.preview != null && this.preview.keyPressed(keyCode, scanCode))
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return (this.preview != null && this.preview.keyReleased(keyCode, scanCode))
                || super.keyReleased(keyCode, scanCode, modifiers);
    }

    private void enterExploreOverlay() {
        // Mirrors the disabled explore button on a stand, so exploring is possible only in hand
        // mode.
        if (this.bookStandPos != null) return;
        this.preview.setExploring(true);
        // Must be set before setScreen(null), because that call triggers removed() on this screen.
        this.movingToExploreOverlay = true;
        ClientBookExploreOverlay.open(this);
        this.minecraft.setScreen(null);
    }

    private void resetExploration() {
        // Restores both the preview view and the explore button label.
        this.preview.resetView();
        this.exploreButton.setMessage(EXPLORE_ICON);
    }

    public void acceptPreview(LinkPreviewPayload payload) {
        if (this.preview != null) {
            this.preview.accept(payload);
        }
    }

    @Override
    public Screen asScreen() {
        return this;
    }

    @Override
    public void tickExploreOverlay() {
        // Only reached after enterExploreOverlay, which requires an existing preview, so no null
        // check is made here.
        this.preview.tick();
    }

    @Override
    public void renderExploreOverlay(GuiGraphics graphics, float partialTick) {
        // This screen is not current while the overlay draws, so width and height are refreshed
        // from the window to keep the layout centred after a resize.
        this.width = this.minecraft.getWindow().getGuiScaledWidth();
        this.height = this.minecraft.getWindow().getGuiScaledHeight();
        renderBook(graphics, partialTick);
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        drawCenteredWithoutShadow(graphics, Component.translatable("screen.rivencraft.book.return_from_explore"),
                left + 239, top + 154);
    }

    @Override
    public void returnFromExploreOverlay() {
        // Cleared first so that a later removed() closes the preview normally again.
        this.movingToExploreOverlay = false;
        this.preview.resetView();
        this.minecraft.setScreen(this);
    }

    @Override
    public void abandonExploreOverlay() {
        // Performs the same release and close that removed() skipped when the screen moved to the
        // overlay.
        this.movingToExploreOverlay = false;
        if (this.preview != null) {
            if (this.preview.supportsExploration()) {
                PacketDistributor.sendToServer(new ReleaseLinkPreviewPayload());
            }
            this.preview.close();
            this.preview = null;
        }
    }

    @Override
    public void acceptExplorePreview(LinkPreviewPayload payload) {
        acceptPreview(payload);
    }

    private void bind() {
        // Surrounding whitespace is stripped; a blank name sends nothing and leaves the screen
        // open.
        String name = this.titleInput.getValue().strip();
        if (!name.isEmpty()) {
            PacketDistributor.sendToServer(
                    new BindLinkingBookPayload(hand == InteractionHand.OFF_HAND, name));
            onClose();
        }
    }

    private void link() {
        // Hand mode reports which hand holds the book, while stand mode identifies the stand by
        // its position.
        if (bookStandPos == null) {
            PacketDistributor.sendToServer(new UseLinkingBookPayload(hand == InteractionHand.OFF_HAND));
        } else {
            PacketDistributor.sendToServer(new UseBookStandPayload(bookStandPos));
        }
        onClose();
    }

    /**
     * Centres by subtracting half the text width, for example a text 40 wide at centreX 100 starts
     * at x 80.
     */
    private void drawCenteredWithoutShadow(GuiGraphics graphics, Component text, int centerX, int y) {
        graphics.drawString(this.font, text,
                centerX - this.font.width(text) / 2, y, BOOK_TEXT_COLOR, false);
    }

    private void drawWrappedWithoutShadow(GuiGraphics graphics, Component text,
                                          int x, int y, int width) {
        // Splits the text to the given width and moves each following line down by the font line
        // height.
        for (FormattedCharSequence line : this.font.split(text, width)) {
            graphics.drawString(this.font, line, x, y, BOOK_TEXT_COLOR, false);
            y += Objects.requireNonNull(this.font).lineHeight;
        }
    }
}
