/*
 * Shows a descriptive book as a two-page GUI. It opens from a held item, a book stand or a dropped
 * book, and each source decides which packet a link or bind click sends. A book that carries an
 * age id is bound: page zero shows a link panel, the title, the author and, when the book has no
 * symbol pages, a generated description of the age. Clicking the panel asks the server to use the
 * book. An unbound book shows a name field with Bind and Cancel buttons, except on a stand. Later
 * pages show one symbol glyph each, and widgets are only visible on page zero, which every page
 * turn re-checks.
 */
package net.priredor.rivencraft.client;

import java.util.List;
import java.util.Locale;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.PortAgeDescription;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.network.BindDescriptiveBookPayload;
import net.priredor.rivencraft.network.DroppedBookActionPayload;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.priredor.rivencraft.network.UseDescriptiveBookPayload;
import net.priredor.rivencraft.writing.DescriptiveBookPages;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class PortDescriptiveBookScreen extends Screen {
    private static final int WIDTH = 327;
    private static final int HEIGHT = 199;
    private static final int TEXT_COLOR = 0xFF3B281B;

    private final InteractionHand hand;
    private final ItemStack book;
    private final boolean bound;
    private final Identifier ageId;
    /**
     * The link panel and the exploration helper are made with the screen and are shared by init,
     * rendering, ticking and removal.
     */
    private final PortLegacyLinkPanel linkPanel = new PortLegacyLinkPanel();
    private final PortBookExploration exploration = new PortBookExploration(linkPanel);
    private final DescriptiveBookPages pages;
    private int pageIndex;
    private UseBookStandPayload standSource;
    private DroppedBookActionPayload droppedSource;
    private EditBox titleInput;

    public PortDescriptiveBookScreen(InteractionHand hand, ItemStack book) {
        super(book.getHoverName());
        this.hand = hand;
        // The screen keeps its own copy of the stack, which is what the link panel receives in
        // init.
        this.book = book.copy();
        this.pages = DescriptiveBookPages.from(book);
        var id = book.get(Rivencraft.AGE_BOOK_ID.get());
        this.ageId = id;
        // Having an age id is the only thing that decides whether the book counts as bound.
        this.bound = id != null;
    }

    public PortDescriptiveBookScreen(UseBookStandPayload source) {
        this(InteractionHand.MAIN_HAND, source.book());
        this.standSource = source;
    }

    public PortDescriptiveBookScreen(DroppedBookActionPayload source) {
        this(InteractionHand.MAIN_HAND, source.book());
        this.droppedSource = source;
    }

    /**
     * init runs again on each resize, so every position is worked out from the current width and
     * height. For example, a 427-wide window puts the book's left edge at (427 - 327) / 2 = 50.
     */
    @Override
    protected void init() {
        if (bound) {
            linkPanel.open(hand, book, standSource, droppedSource);
            exploration.attach(this, this::addRenderableWidget, (width - WIDTH) / 2, (height - HEIGHT) / 2,
                    standSource != null || droppedSource != null);
            updatePageControls();
            return;
        }
        // An unbound book on a stand gets no name field and no buttons, so it cannot be bound from
        // this screen.
        if (standSource != null) return;

        int left = (width - WIDTH) / 2;
        int top = (height - HEIGHT) / 2;
        titleInput = new EditBox(font, left + 40, top + 69, 110, 20, Component.literal("Age name"));
        titleInput.setMaxLength(32);
        titleInput.setHint(Component.literal(standSource == null ? "Name this Age" : "Remove book to bind"));
        addRenderableWidget(titleInput);
        setInitialFocus(titleInput);
        addRenderableWidget(Button.builder(Component.literal("Bind"), button -> bind())
                .bounds(left + 40, top + 100, 53, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(left + 97, top + 100, 53, 20).build());
        updatePageControls();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - WIDTH) / 2;
        int top = (height - HEIGHT) / 2;
        PortLegacyBookArtwork.drawCover(graphics, left, top, true);
        if (pageIndex > 0) PortLegacyBookArtwork.drawLeftPage(graphics, left, top);
        if (pageIndex == 0) {
            if (bound) {
                // Strata are started before and after the link panel so it is drawn between the
                // cover and the panel page artwork that follows it.
                graphics.nextStratum();
                linkPanel.render(graphics, left, top, partialTick);
                graphics.nextStratum();
            }
            PortLegacyBookArtwork.drawPanelPage(graphics, left, top);
            if (bound) {
                // The scissor clips a long title, author or description to the left text column.
                graphics.enableScissor(left + 38, top + 38, left + 154, top + 174);
                int y = PortLegacyBookArtwork.drawText(graphics, font, title, left + 40, top + 40, 110, TEXT_COLOR);
                var author = pages.author().isBlank()
                        ? Component.translatable("screen.rivencraft.age.unknown_author")
                        : Component.literal(pages.author());
                // The author is indented 10 pixels past the title, and 4 pixels of space follow
                // it.
                y = PortLegacyBookArtwork.drawText(graphics, font, author, left + 50, y + 2, 100, TEXT_COLOR) + 4;
                if (pages.symbols().isEmpty()) drawRandomDescription(graphics, left + 40, y);
                graphics.disableScissor();
            } else {
                graphics.text(font, title, left + 42, top + 29, TEXT_COLOR, false);
                graphics.text(font, Component.literal(standSource == null ? "Bind a prototype Age" : "Remove book to bind"),
                        left + 183, top + 39, TEXT_COLOR, false);
            }
        } else if (pages.symbolAt(pageIndex).isPresent()) {
            PortLegacyBookArtwork.drawFullPage(graphics, left, top);
            graphics.nextStratum();
            var symbol = pages.symbolAt(pageIndex).orElseThrow();
            var glyph = new ItemStack(Rivencraft.PAGE.get());
            glyph.set(Rivencraft.SYMBOL_PAGE_ID.get(), symbol);
            glyph.set(Rivencraft.PAGE_GLYPH_ONLY.get(), true);
            graphics.enableScissor(left + 174, top + 26, left + 306, top + 172);
            graphics.pose().pushMatrix();
            graphics.pose().translate(left + 177, top + 29);
            // A 16-pixel item scaled by 8 fills 128 pixels, which fits in the 132 by 146 scissor
            // box.
            graphics.pose().scale(8.0F, 8.0F);
            graphics.fakeItem(glyph, 0, 0);
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
        graphics.nextStratum();
        // The counter is drawn in a later stratum so it sits above the page artwork.
        PortLegacyBookArtwork.drawCounter(graphics, font, left, top, pageIndex, pages.lastPage());
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing when the client has no description for this age. Day length reads "stopped"
     * for a period of zero and otherwise something like "1.50x". The phase is a share of a
     * 24000-tick day, so phaseTick 6000 shows as "25%". Each line wraps to 110 pixels and is
     * followed by 2 pixels of space.
     */
    private void drawRandomDescription(GuiGraphicsExtractor graphics, int x, int y) {
        var description = PortAgeDescription.forClient(ageId);
        if (description == null) return;
        var cycle = PortDayCycle.forClient(ageId);
        var lines = List.<MutableComponent>of(
                Component.translatable("screen.rivencraft.age.generator", Component.translatable(
                        "generator.rivencraft." + description.terrain().name().toLowerCase(Locale.ROOT))),
                Component.translatable("screen.rivencraft.age.trait.biomes", trait("biome_distribution", description.distribution())),
                Component.translatable("screen.rivencraft.age.trait.lighting", trait("lighting", description.lighting())),
                Component.translatable("screen.rivencraft.age.trait.weather", trait("weather", description.weather())),
                Component.translatable("screen.rivencraft.age.trait.day_length", cycle.period() == 0.0
                        ? Component.translatable("trait.rivencraft.day_length.stopped")
                        : Component.literal(String.format(Locale.ROOT, "%.2fx", cycle.period()))),
                Component.translatable("screen.rivencraft.age.trait.celestial_angle",
                        Component.literal(String.format(Locale.ROOT, "%.0f°", cycle.bearing()))),
                Component.translatable("screen.rivencraft.age.trait.celestial_phase",
                        Component.literal(String.format(Locale.ROOT, "%.0f%%",
                                cycle.phaseTick() * 100.0F / 24000.0F))));
        for (var line : lines) {
            y = PortSymbolPageTextures.drawGlyphText(graphics, line.getString(), x, y, 110) + 2;
        }
    }

    /**
     * Builds a key from the group and the lowercased constant name; a constant FOO in group
     * "weather" gives trait.rivencraft.weather.foo.
     */
    private static Component trait(String group, Enum<?> value) {
        return Component.translatable("trait.rivencraft." + group + "." + value.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only left clicks turn pages or link. Any other click, or a left click off the
        // hotspots, goes to the normal widget handling.
        if (event.button() == 0) {
            int left = (width - WIDTH) / 2;
            int top = (height - HEIGHT) / 2;
            int direction = PortLegacyBookArtwork.turnDirection(event.x() - left, event.y() - top, pageIndex, pages.lastPage());
            if (direction != 0) {
                turnPage(direction);
                return true;
            }
            // A link only fires on page zero of a bound book, and the packet matches the source: a
            // dropped book action, the stand payload sent back unchanged, or a use packet that
            // says which hand holds the book.
            if (bound && pageIndex == 0 && PortLegacyLinkPanel.contains(event.x() - left, event.y() - top)) {
                if (droppedSource != null) ClientDroppedBooks.send(droppedSource, DroppedBookActionPayload.Action.USE, "");
                else if (standSource != null) ClientPacketDistributor.sendToServer(standSource);
                else ClientPacketDistributor.sendToServer(new UseDescriptiveBookPayload(hand == InteractionHand.OFF_HAND));
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void turnPage(int direction) {
        int next = pages.turn(pageIndex, direction);
        // When the page does not change, no sound plays and the widgets are left as they are.
        if (next == pageIndex) return;
        pageIndex = next;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.65F));
        updatePageControls();
    }

    private void updatePageControls() {
        for (var renderable : renderables) {
            // This covers every widget the screen holds, including the exploration widgets added
            // in init, so they all hide off page zero.
            if (renderable instanceof AbstractWidget widget) widget.visible = pageIndex == 0;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape always reaches the default handling first, so the screen can close even while
        // typing.
        if (event.isEscape()) return super.keyPressed(event);
        // While the name field has focus, it takes every key, so arrow keys move its cursor
        // instead of turning pages.
        if (titleInput != null && titleInput.isFocused() && titleInput.visible) return titleInput.keyPressed(event);
        if (event.isLeft()) { turnPage(-1); return true; }
        if (event.isRight()) { turnPage(1); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // The screen closes on its own once the dropped book it was opened for is no longer
        // present.
        if (droppedSource != null && !ClientDroppedBooks.present(droppedSource)) {
            onClose();
            return;
        }
        if (bound) linkPanel.tick();
        // Exploration is told each tick whether page zero, where the link panel is, is showing.
        exploration.tick(pageIndex == 0);
    }

    @Override
    public void removed() {
        // While exploration is active, the panel and the exploration are left running after the
        // screen goes away; otherwise both are shut down here.
        if (!exploration.active()) {
            exploration.stop();
            linkPanel.close();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void bind() {
        if (titleInput == null) return;
        var title = titleInput.getValue().strip();
        // A blank or whitespace-only name does nothing, and the screen stays open.
        if (title.isEmpty()) return;
        if (droppedSource != null) ClientDroppedBooks.send(droppedSource, DroppedBookActionPayload.Action.BIND, title);
        else ClientPacketDistributor.sendToServer(new BindDescriptiveBookPayload(hand == InteractionHand.OFF_HAND, title));
        onClose();
    }
}
