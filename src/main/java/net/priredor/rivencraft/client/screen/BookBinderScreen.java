/*
 * Draws the book binder menu: a borderless title field, a panel slot, and a horizontally scrolling
 * strip of up to 253 page positions read from menu slot 1 and from slot 3 upward. Each frame,
 * render re-clamps the scroll offset against the slot contents and the carried stack, scrolls once
 * to a newly reported grammar error position, then draws pages, scroll ends and status text, and
 * shows one tooltip chosen by priority. A left or right click inside the strip either scrolls by
 * one position or sends an inventory button click of 3000 plus the strip index, and the matching
 * release is swallowed. The field firstVisible is the scroll offset shared by render and the mouse
 * and key handlers, and each of them bounds it by maxFirstVisible.
 */
package net.priredor.rivencraft.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.BookBinderMenu;
import net.priredor.rivencraft.network.SetBookBinderTitlePayload;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BookBinderScreen extends AbstractContainerScreen<BookBinderMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "rivencraft",
            "textures/gui/book_binder_legacy.png"
    );
    private static final ResourceLocation PAGE_ATLAS = ResourceLocation.fromNamespaceAndPath(
            "rivencraft",
            "textures/gui/notebook_pages.png"
    );
    /**
     * Strip geometry, in pixels relative to leftPos/topPos; an 8-pixel scroll end at each side
     * leaves columns 8 to 153 for pages, and five pages 26 wide placed every 28 pixels from column
     * 9 fit inside that range.
     */
    private static final int STRIP_X = 7;
    private static final int STRIP_Y = 45;
    private static final int STRIP_WIDTH = 162;
    private static final int STRIP_HEIGHT = 40;
    private static final int PAGE_WIDTH = 26;
    private static final int PAGE_HEIGHT = 34;
    private static final int PAGE_STEP = 28;
    private static final int VISIBLE_PAGES = 5;
    private static final int SCROLL_END_WIDTH = 8;

    private EditBox titleInput;
    /**
     * Strip index drawn in the leftmost visible position; stays between 0 and maxFirstVisible().
     */
    private int firstVisible;
    /**
     * Starts at -1 so the first frame that reports an error index of 0 or more counts as a change;
     * the strip only jumps when the index changes, so the player can scroll away afterwards.
     */
    private int lastGrammarErrorStripIndex = -1;
    /**
     * Set by a consumed strip press so that mouseReleased also consumes the matching release.
     */
    private boolean stripClickPendingRelease;

    public BookBinderScreen(BookBinderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 181;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 87;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        this.titleInput = new EditBox(
                this.font,
                this.leftPos + 9,
                this.topPos + 10,
                112,
                12,
                Component.translatable("screen.rivencraft.book_binder.title")
        );
        this.titleInput.setBordered(false);
        this.titleInput.setTextColor(0xFFFFFFFF);
        this.titleInput.setMaxLength(32);
        // The responder is attached only after setValue, so loading the current title does not
        // send it straight back to the server.
        this.titleInput.setValue(this.menu.title());
        this.titleInput.setHint(Component.translatable("screen.rivencraft.book_binder.title_hint"));
        // Fires on each change to the text, sending the whole value tagged with this menu's
        // container id.
        this.titleInput.setResponder(value -> PacketDistributor.sendToServer(
                new SetBookBinderTitlePayload(this.menu.containerId, value)
        ));
        this.addRenderableWidget(this.titleInput);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the binder art in place of the default screen background.
        this.renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, 256, 256);
        // While the panel slot is empty, its outline pulses: drawn once plainly, then again tinted
        // red with an alpha that follows the pulse.
        if (this.menu.getSlot(1).getItem().isEmpty()) {
            // millis mod 4000 divided by 2000 gives 0..2, folded into a 0→1→0 triangle over four
            // seconds; for example 3000 ms gives 1.5, which folds to 0.5.
            float pulse = (System.currentTimeMillis() % 4000L) / 2000.0f;
            if (pulse > 1.0f) pulse = 2.0f - pulse;
            graphics.blit(BACKGROUND, this.leftPos + 27, this.topPos + 26, 18, 18, 176, 0, 30, 40, 256, 256);
            graphics.setColor(1.0f, 0.3f, 0.3f, 0.8f * pulse);
            graphics.blit(BACKGROUND, this.leftPos + 27, this.topPos + 26, 18, 18, 176, 0, 30, 40, 256, 256);
            // Resets the tint so later draws this frame are not coloured red.
            graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        // Black box behind the title field; its outline is grey once a non-blank title exists and
        // red while the field is blank or not yet created.
        graphics.fill(this.leftPos + 7, this.topPos + 9, this.leftPos + 123, this.topPos + 23, 0xFF000000);
        graphics.renderOutline(this.leftPos + 7, this.topPos + 9, 116, 14, this.titleInput != null && !this.titleInput.getValue().isBlank()
                ? 0xFFA0A0A0 : 0xFFFF3030);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the inventory label is drawn; the menu title is left to the edit box.
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Pages may have been removed since the last frame, so the offset is re-clamped; for
        // example, if 9 positions drop to 6, the largest offset falls from 4 to 1.
        this.firstVisible = Math.min(this.firstVisible, this.maxFirstVisible());
        int grammarErrorStripIndex = this.menu.grammarErrorStripIndex();
        // Scroll a newly reported error page into view once.
        if (grammarErrorStripIndex != this.lastGrammarErrorStripIndex) {
            // Only scrolls when the error lies outside the five shown positions, placing it in the
            // rightmost position; error 12 with offset 0 gives clamp(8, 0, max), and error 2 with
            // offset 6 gives clamp(-2) = 0.
            if (grammarErrorStripIndex >= 0 && (grammarErrorStripIndex < this.firstVisible
                    || grammarErrorStripIndex >= this.firstVisible + VISIBLE_PAGES)) {
                this.firstVisible = Math.clamp(grammarErrorStripIndex - VISIBLE_PAGES + 1, 0, this.maxFirstVisible());
            }
            this.lastGrammarErrorStripIndex = grammarErrorStripIndex;
        }

        // Clips page drawing to the area between the two scroll ends.
        graphics.enableScissor(
                this.leftPos + STRIP_X + SCROLL_END_WIDTH,
                this.topPos + STRIP_Y,
                this.leftPos + STRIP_X + STRIP_WIDTH - SCROLL_END_WIDTH,
                this.topPos + STRIP_Y + STRIP_HEIGHT
        );
        int visiblePageCount = this.visiblePageCount();
        for (int visibleIndex = 0; visibleIndex < VISIBLE_PAGES; visibleIndex++) {
            int pageIndex = this.firstVisible + visibleIndex;
            if (pageIndex >= visiblePageCount) {
                break;
            }
            int pageX = this.leftPos + STRIP_X + 9 + visibleIndex * PAGE_STEP;
            // Centres a 34-pixel page in the 40-pixel strip, which leaves 3 pixels above.
            int pageY = this.topPos + STRIP_Y + (STRIP_HEIGHT - PAGE_HEIGHT) / 2;
            this.drawPage(graphics, this.pageAtIndex(pageIndex), pageIndex, pageX, pageY);
        }
        graphics.disableScissor();
        this.drawScrollEnds(graphics);

        // No status line unless diagnostics are visible and the menu reports a severity;
        // severities other than the three below also produce none.
        WritingGrammar.Severity status = this.menu.diagnosticsVisible()
                ? this.menu.grammarSeverity().orElse(null) : null;
        Component statusTooltip = status == WritingGrammar.Severity.FATAL
                ? Component.translatable("screen.rivencraft.book_binder.status.fatal")
                : status == WritingGrammar.Severity.INSTABILITY
                ? Component.translatable("screen.rivencraft.book_binder.status.unstable",
                        this.menu.grammarInstability())
                : status == WritingGrammar.Severity.SEEDED_COMPLETION
                ? Component.translatable("screen.rivencraft.book_binder.status.seeded")
                : null;
        if (statusTooltip != null) {
            int statusColor = status == WritingGrammar.Severity.FATAL ? 0xFFAA3030
                    : status == WritingGrammar.Severity.INSTABILITY ? 0xFF924F18 : 0xFF50624B;
            graphics.drawString(this.font, statusTooltip, this.leftPos + 77, this.topPos + 30, statusColor, false);
        }
        // The translation key comes from the error code's enum name in lower case, and the
        // argument is the 1-based position, so strip index 12 is shown as 13.
        Component diagnosticTooltip = this.menu.diagnosticsVisible()
                ? this.menu.grammarError()
                .map(code -> Component.translatable(
                        "screen.rivencraft.book_binder.grammar." + code.name().toLowerCase(Locale.ROOT),
                        grammarErrorStripIndex + 1
                ))
                .orElse(null) : null;
        // Hovering the status area (x 77–150 or 152–167, y 27–42) shows the combined diagnostic
        // tooltip, but only if a status line exists or slot 255 is empty; it then returns so no
        // other tooltip is drawn this frame.
        if (diagnosticTooltip != null
                && ((mouseX >= this.leftPos + 77 && mouseX < this.leftPos + 151)
                || (mouseX >= this.leftPos + 152 && mouseX < this.leftPos + 168))
                && mouseY >= this.topPos + 27 && mouseY < this.topPos + 43
                && (statusTooltip != null || this.menu.getSlot(255).getItem().isEmpty())) {
            List<Component> tooltip = new ArrayList<>();
            if (statusTooltip != null) {
                tooltip.add(statusTooltip);
            }
            tooltip.add(diagnosticTooltip);
            // Instability and seeded-completion counts are appended only when the status line does
            // not already state them.
            if (this.menu.grammarInstability() > 0 && status != WritingGrammar.Severity.INSTABILITY) {
                tooltip.add(Component.translatable("screen.rivencraft.book_binder.status.unstable",
                        this.menu.grammarInstability()));
            }
            if (this.menu.grammarIncompleteCount() > 0 && status != WritingGrammar.Severity.SEEDED_COMPLETION) {
                tooltip.add(Component.translatable("screen.rivencraft.book_binder.status.seeded_count",
                        this.menu.grammarIncompleteCount()));
            }
            graphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
            return;
        }
        // The tooltips over the scroll ends appear only when scrolling in that direction is
        // possible.
        if (mouseY >= this.topPos + STRIP_Y && mouseY < this.topPos + STRIP_Y + STRIP_HEIGHT) {
            if (this.firstVisible > 0
                    && mouseX >= this.leftPos + STRIP_X && mouseX < this.leftPos + STRIP_X + SCROLL_END_WIDTH) {
                graphics.renderTooltip(
                        this.font,
                        Component.translatable("screen.rivencraft.book_binder.previous_pages"),
                        mouseX,
                        mouseY
                );
            } else if (this.firstVisible < this.maxFirstVisible()
                    && mouseX >= this.leftPos + STRIP_X + STRIP_WIDTH - SCROLL_END_WIDTH
                    && mouseX < this.leftPos + STRIP_X + STRIP_WIDTH) {
                graphics.renderTooltip(
                        this.font,
                        Component.translatable("screen.rivencraft.book_binder.next_pages"),
                        mouseX,
                        mouseY
                );
            }
        }
        // Over the empty panel slot, a missing-panel hint takes priority over every page tooltip.
        if (this.pageAtIndex(0).isEmpty()
                && mouseX >= this.leftPos + 27 && mouseX < this.leftPos + 45
                && mouseY >= this.topPos + 26 && mouseY < this.topPos + 44) {
            graphics.renderTooltip(
                    this.font,
                    Component.translatable("screen.rivencraft.book_binder.missing_panel"),
                    mouseX,
                    mouseY
            );
            return;
        }
        int hoveredPageIndex = this.pageIndexAt(mouseX, mouseY);
        // Priority: the error page shows its diagnostic, an occupied page shows its item tooltip,
        // and anything else falls back to the normal slot tooltip; the displayedPages check
        // excludes the extra drop position added while a stack is carried.
        if (hoveredPageIndex >= 0 && hoveredPageIndex == grammarErrorStripIndex && diagnosticTooltip != null) {
            graphics.renderTooltip(this.font, diagnosticTooltip, mouseX, mouseY);
        } else if (hoveredPageIndex >= 0 && hoveredPageIndex < this.displayedPages()
                && !this.pageAtIndex(hoveredPageIndex).isEmpty()) {
            graphics.renderTooltip(this.font, this.pageAtIndex(hoveredPageIndex), mouseX, mouseY);
        } else {
            this.renderTooltip(graphics, mouseX, mouseY);
        }
    }

    // Strip index 0 is the panel slot; later pages start at slot 3.
    private ItemStack pageAtIndex(int pageIndex) {
        // Index n ≥ 1 maps to slot n + 2, so index 1 is slot 3 and index 252 is slot 254, and slot
        // 2 is never shown on the strip.
        return pageIndex == 0 ? this.menu.getSlot(1).getItem() : this.menu.getSlot(3 + pageIndex - 1).getItem();
    }

    /**
     * Scans down from 252 and returns one past the highest occupied page, so gaps below it still
     * count; pages at 1 and 4 give 5. With no pages, it returns 1 if the panel is present, else 0.
     */
    private int displayedPages() {
        for (int pageIndex = 252; pageIndex >= 1; pageIndex--) {
            if (!this.pageAtIndex(pageIndex).isEmpty()) {
                return pageIndex + 1;
            }
        }
        return this.pageAtIndex(0).isEmpty() ? 0 : 1;
    }

    private int maxFirstVisible() {
        // For 9 positions the offset can reach 4, which shows indices 4–8; for five or fewer it
        // stays 0.
        return Math.max(0, this.visiblePageCount() - VISIBLE_PAGES);
    }

    private int visiblePageCount() {
        // While the player carries a stack, one empty position is added after the last page as a
        // drop target, capped at 253 so indices stay within 0–252.
        return Math.min(253, this.displayedPages() + (this.menu.getCarried().isEmpty() ? 0 : 1));
    }

    private void drawPage(GuiGraphics graphics, ItemStack page, int pageIndex, int pageX, int pageY) {
        // Every position first gets the blank page art; an empty slot is then darkened and gets
        // nothing more.
        graphics.blit(PAGE_ATLAS, pageX, pageY, PAGE_WIDTH, PAGE_HEIGHT,
                156.0f, 0.0f, 30, 40, 256, 256);
        if (page.isEmpty()) {
            graphics.fill(pageX, pageY, pageX + PAGE_WIDTH, pageY + PAGE_HEIGHT, 0xAA000000);
            return;
        }
        switch (PageItem.content(page).kind()) {
            case LINK_PANEL -> graphics.fill(pageX + 5, pageY + 6, pageX + 22, pageY + 17, 0xFF000000);
            case SYMBOL, UNRESOLVED_SYMBOL -> graphics.blit(
                    NotebookScreen.symbolTexture(page),
                    pageX + 1,
                    pageY + 5,
                    24,
                    24,
                    0,
                    0,
                    128,
                    128,
                    128,
                    128
            );
            default -> {
            }
        }
        // The red error overlay is drawn only for a real error, not a warning, and only on the
        // position the menu reports.
        if (pageIndex == this.menu.grammarErrorStripIndex()
                && this.menu.grammarError().isPresent() && !this.menu.grammarWarning()) {
            graphics.fill(pageX, pageY, pageX + PAGE_WIDTH, pageY + PAGE_HEIGHT, 0x55FF2020);
            graphics.renderOutline(pageX, pageY, PAGE_WIDTH, PAGE_HEIGHT, 0xFFFF3030);
        }
    }

    private void drawScrollEnds(GuiGraphics graphics) {
        int stripLeft = this.leftPos + STRIP_X;
        int stripTop = this.topPos + STRIP_Y;
        // Each end is drawn faint when it cannot scroll further and dark when it can.
        graphics.fill(
                stripLeft,
                stripTop,
                stripLeft + SCROLL_END_WIDTH,
                stripTop + STRIP_HEIGHT,
                this.firstVisible == 0 ? 0x33000000 : 0xAA000000
        );
        graphics.fill(
                stripLeft + STRIP_WIDTH - SCROLL_END_WIDTH,
                stripTop,
                stripLeft + STRIP_WIDTH,
                stripTop + STRIP_HEIGHT,
                this.firstVisible >= this.maxFirstVisible() ? 0x33000000 : 0xAA000000
        );
    }

    private int pageIndexAt(double mouseX, double mouseY) {
        int stripX = (int) mouseX - this.leftPos - STRIP_X;
        int stripY = (int) mouseY - this.topPos - STRIP_Y;
        // Returns -1 outside the page area between the scroll ends or outside the strip's height.
        if (stripX < SCROLL_END_WIDTH || stripX >= STRIP_WIDTH - SCROLL_END_WIDTH
                || stripY < 0 || stripY >= STRIP_HEIGHT) {
            return -1;
        }
        // Division truncates toward zero, so column 8 gives (8-9)/28 = 0; column 70 gives 61/28 =
        // 2, and columns 149–153 give 5, which is rejected. The gaps between pages map to the page
        // before them.
        int visibleIndex = (stripX - 9) / PAGE_STEP;
        if (visibleIndex < 0 || visibleIndex >= VISIBLE_PAGES) {
            return -1;
        }
        // Capped at 252, the highest index that pageAtIndex can map to a slot.
        return Math.min(this.firstVisible + visibleIndex, 252);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int stripX = (int) mouseX - this.leftPos - STRIP_X;
        int stripY = (int) mouseY - this.topPos - STRIP_Y;
        // Any left or right press in the strip is consumed, even one that does nothing, so it
        // never reaches slot handling; other buttons and positions fall through to the container
        // screen.
        if ((button == 0 || button == 1)
                && stripY >= 0 && stripY < STRIP_HEIGHT
                && stripX >= 0 && stripX < STRIP_WIDTH) {
            this.stripClickPendingRelease = true;
            if (stripX < SCROLL_END_WIDTH) {
                this.firstVisible = Math.max(0, this.firstVisible - 1);
            } else if (stripX >= STRIP_WIDTH - SCROLL_END_WIDTH) {
                this.firstVisible = Math.min(this.maxFirstVisible(), this.firstVisible + 1);
            } else {
                int pageIndex = this.pageIndexAt(mouseX, mouseY);
                // A click goes to the server only for a position up to the last page, or for the
                // one just past it while a stack is carried; with 4 displayed pages, index 4 is
                // accepted only when holding something.
                boolean placeableGap = pageIndex >= 0
                        && pageIndex <= this.displayedPages()
                        && (pageIndex < this.displayedPages() || !this.menu.getCarried().isEmpty());
                if (placeableGap) {
                    this.clickStrip(pageIndex);
                }
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // Button ids from 3000 upward address positions on the page strip.
    private void clickStrip(int pageIndex) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(
                    this.menu.containerId,
                    3000 + pageIndex
            );
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Consumes the release paired with a strip press, so the container's release handling
        // never acts on a press it did not receive.
        if (this.stripClickPendingRelease) {
            this.stripClickPendingRelease = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= this.leftPos + STRIP_X && mouseX < this.leftPos + STRIP_X + STRIP_WIDTH
                && mouseY >= this.topPos + STRIP_Y && mouseY < this.topPos + STRIP_Y + STRIP_HEIGHT) {
            // signum makes any wheel amount move exactly one position; scrolling up (positive)
            // moves the strip left, and the result is clamped to the valid offsets.
            this.firstVisible = Math.clamp(this.firstVisible - (int) Math.signum(scrollY), 0, this.maxFirstVisible());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the title field has focus, every key goes to it, so inventory keys do not close
        // the screen; Escape (256) only drops focus from the field.
        if (this.titleInput != null && this.titleInput.isFocused()) {
            if (keyCode == 256) {
                this.setFocused(null);
                this.titleInput.setFocused(false);
            } else {
                this.titleInput.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // The left (263) and right (262) arrow keys scroll by one position; at either end the key
        // falls through to the default handling.
        if (keyCode == 263 && this.firstVisible > 0) {
            this.firstVisible--;
            return true;
        }
        if (keyCode == 262 && this.firstVisible < this.maxFirstVisible()) {
            this.firstVisible++;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

}
