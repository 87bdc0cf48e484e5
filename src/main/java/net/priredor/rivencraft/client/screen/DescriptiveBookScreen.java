/*
 * Shows a descriptive book as a two-page view. An unbound book, one with no age reference, asks
 * for a name and sends a bind request. A bound book shows a destination preview, its traits and a
 * link panel that sends a use request. Page 0 is the title page, and each later page draws one
 * writing entry; pages turn through arrow hotspots or arrow keys. The preview renderer is created
 * once in init, receives data through acceptPreview, is ticked and drawn here, and is released in
 * removed unless the screen is handing itself to the explore overlay.
 */
package net.priredor.rivencraft.client.screen;

import java.util.List;
import java.util.Locale;

import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.client.ClientBookExploreOverlay;
import net.priredor.rivencraft.client.SymbolPageTextures;
import net.priredor.rivencraft.client.preview.DestinationPreviewRenderer;
import net.priredor.rivencraft.client.preview.DestinationPreviewRenderers;
import net.priredor.rivencraft.network.BindDescriptiveBookPayload;
import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.priredor.rivencraft.network.ReleaseLinkPreviewPayload;
import net.priredor.rivencraft.network.RequestLinkPreviewPayload;
import net.priredor.rivencraft.network.UseDescriptiveBookPayload;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Screen for reading, naming and linking through a descriptive book. */
public final class DescriptiveBookScreen extends Screen implements ExplorableBookScreen {
    private static final int BOOK_TEXT_COLOR = 0xFF3B281B;
    private static final int UNRESOLVED_TEXT_COLOR = 0xFF9B302C;
    /**
     * Book size in GUI pixels; every layout offset below is measured from the top-left corner,
     * centred as ((screen size - book size) / 2).
     */
    private static final int BOOK_WIDTH = 327;
    private static final int BOOK_HEIGHT = 199;
    /**
     * The link-panel rectangle is used both to place the preview when drawing and to hit-test the
     * click that links, so the two stay aligned.
     */
    private static final int LINK_PANEL_X = 173;
    private static final int LINK_PANEL_Y = 20;
    private static final int LINK_PANEL_WIDTH = 132;
    private static final int LINK_PANEL_HEIGHT = 83;
    private static final Component EXPLORE_ICON = Component.literal("\uD83D\uDC41");

    /**
     * Null means the book is not yet bound to an age, which switches init, rendering and clicks to
     * the naming flow.
     */
    private final AgeReference age;
    private final Component displayName;
    private final ResourceLocation generationProfile;
    private final AgeTraits traits;
    private final OrderedWriting writing;
    private final List<SymbolDisplayMetadata> writingSymbols;
    /**
     * True when the writing holds no SYMBOL entry at all, including empty writing; this decides
     * whether traits are printed on the page or only shown as a hover tooltip.
     */
    private final boolean pageFree;
    private final String author;
    private final InteractionHand hand;
    /**
     * Null when the book is held in a hand; non-null only for a book read from a stand, which also
     * disables exploration.
     */
    private final BlockPos bookStandPos;
    /**
     * Created lazily in the first init and kept across later init calls, so it outlives resizes
     * and the return from the explore overlay.
     */
    private DestinationPreviewRenderer preview;
    private EditBox titleInput;
    private Button exploreButton;
    private Button createButton;
    private Button cancelButton;
    /**
     * 0 is the title page; values 1..pageCount() index straight into the writing entries.
     */
    private int pageIndex;
    /**
     * Set while control passes to the explore overlay so removed() does not release the preview
     * that the overlay still uses.
     */
    private boolean movingToExploreOverlay;

    /**
     * Held-book constructor: bookStandPos stays null and the hand decides the off-hand flag sent
     * in every request.
     */
    public DescriptiveBookScreen(
            final InteractionHand hand,
            final ItemStack book,
            @Nullable final AgeTraits traits,
            final List<SymbolDisplayMetadata> writingSymbols) {
        super(book.getHoverName());
        this.age = book.get(ModDataComponents.AGE_REFERENCE.get());
        this.displayName = book.get(DataComponents.CUSTOM_NAME);
        this.generationProfile = book.get(ModDataComponents.AGE_GENERATION_PROFILE.get());
        this.traits = traits;
        this.writing = book.getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY);
        // Defensive copy; display entries are matched to SYMBOL entries by position in
        // renderWrittenPage.
        this.writingSymbols = List.copyOf(writingSymbols);
        this.pageFree = this.writing.entries().stream().noneMatch(
                entry -> entry.kind() == WritingEntry.Kind.SYMBOL);
        this.author = book.get(ModDataComponents.BOOK_AUTHOR.get());
        this.hand = hand;
        this.bookStandPos = null;
    }

    /**
     * Stand constructor: the hand is fixed to MAIN_HAND and only bookStandPos identifies the book
     * in requests.
     */
    public DescriptiveBookScreen(
            final BlockPos bookStandPos,
            final ItemStack book,
            @Nullable final AgeTraits traits,
            final List<SymbolDisplayMetadata> writingSymbols) {
        super(book.getHoverName());
        this.age = book.get(ModDataComponents.AGE_REFERENCE.get());
        this.displayName = book.get(DataComponents.CUSTOM_NAME);
        this.generationProfile = book.get(ModDataComponents.AGE_GENERATION_PROFILE.get());
        this.traits = traits;
        this.writing = book.getOrDefault(ModDataComponents.BOOK_WRITING.get(), OrderedWriting.EMPTY);
        this.writingSymbols = List.copyOf(writingSymbols);
        this.pageFree = this.writing.entries().stream().noneMatch(
                entry -> entry.kind() == WritingEntry.Kind.SYMBOL);
        this.author = book.get(ModDataComponents.BOOK_AUTHOR.get());
        this.hand = InteractionHand.MAIN_HAND;
        // Stored immutable so a mutable position passed in cannot change the stand this screen
        // addresses.
        this.bookStandPos = bookStandPos.immutable();
    }

    /**
     * Runs on first open and again on every resize or setScreen(this), so it rebuilds widgets but
     * must not recreate the preview or resend the request.
     */
    @Override
    protected void init() {
        final int left = (this.width - BOOK_WIDTH) / 2;
        final int top = (this.height - BOOK_HEIGHT) / 2;
        // Unbound book: build the name box and the create and cancel buttons on the left page.
        if (this.age == null) {
            final int leftPage = left + 40;
            this.titleInput = new EditBox(
                    this.font,
                    leftPage,
                    top + 69,
                    110,
                    20,
                    Component.translatable("screen.rivencraft.age.title"));
            // Names longer than 32 characters cannot be typed; createAge still rejects a name that
            // is blank after stripping.
            this.titleInput.setMaxLength(32);
            this.titleInput.setHint(Component.translatable("screen.rivencraft.age.title_hint"));
            this.addRenderableWidget(this.titleInput);
            this.setInitialFocus(this.titleInput);
            this.createButton = this.addRenderableWidget(Button.builder(
                    Component.translatable("screen.rivencraft.age.create"),
                    button -> this.createAge())
                    .bounds(leftPage, top + 100, 53, 20)
                    .build());
            this.cancelButton = this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.cancel"), button -> this.onClose())
                    .bounds(leftPage + 57, top + 100, 53, 20)
                    .build());
            // A rebuild can happen on any page, so widget visibility is restored from pageIndex,
            // just as turnPage does.
            this.titleInput.visible = this.pageIndex == 0;
            this.createButton.visible = this.pageIndex == 0;
            this.cancelButton.visible = this.pageIndex == 0;
        } else {
            // Only the first init sees a null preview; later inits reuse it and skip the request
            // below.
            final boolean requestPreview = this.preview == null;
            if (requestPreview) {
                this.preview = DestinationPreviewRenderers.create();
            }
            if (this.preview.supportsExploration()) {
                this.exploreButton = this.addRenderableWidget(Button.builder(
                        EXPLORE_ICON,
                        button -> this.enterExploreOverlay())
                        .bounds(left + BOOK_WIDTH - 98, top + BOOK_HEIGHT - 54, 20, 20)
                        .tooltip(Tooltip.create(
                                Component.translatable("screen.rivencraft.book.explore")))
                        .build());
                // Exploration is offered only for a held book; enterExploreOverlay repeats the
                // same check.
                this.exploreButton.active = this.bookStandPos == null;
                this.exploreButton.visible = this.pageIndex == 0;
            }
            if (requestPreview) {
                // Tells the server whether the book is on a stand or in the off hand, where the
                // stand is, and whether the renderer can explore.
                PacketDistributor.sendToServer(
                        new RequestLinkPreviewPayload(
                                true,
                                this.bookStandPos != null,
                                this.bookStandPos == null && this.hand == InteractionHand.OFF_HAND,
                                this.bookStandPos == null ? BlockPos.ZERO : this.bookStandPos,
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
    public void renderBackground(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // No background dimming.
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        // The book and preview are drawn first, so widgets and tooltips drawn by super.render
        // appear on top.
        this.renderBook(graphics, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        final int left = (this.width - BOOK_WIDTH) / 2;
        final int top = (this.height - BOOK_HEIGHT) / 2;
        // These arrow hotspots must match those in mouseClicked, or a tooltip would show where a
        // click does nothing.
        if (mouseY >= top + 164 && mouseY < top + 195) {
            if (this.pageIndex > 0 && mouseX >= left + 7 && mouseX < left + 35) {
                graphics.renderTooltip(
                        this.font,
                        Component.translatable("screen.rivencraft.book.previous_page"),
                        mouseX,
                        mouseY);
            } else if (this.pageIndex < this.pageCount()
                    && mouseX >= left + BOOK_WIDTH - 34
                    && mouseX < left + BOOK_WIDTH - 7) {
                graphics.renderTooltip(
                        this.font,
                        Component.translatable("screen.rivencraft.book.next_page"),
                        mouseX,
                        mouseY);
            }
        }
        // The trait tooltip appears only over the left-page title area of a bound book that has
        // symbols; pageFree books print the traits inline instead.
        if (this.pageIndex != 0 || this.age == null || this.pageFree || this.traits == null
                || mouseX < left + 38 || mouseX >= left + 154
                || mouseY < top + 38 || mouseY >= top + 67) {
            return;
        }
        graphics.renderComponentTooltip(this.font, List.of(
                Component.translatable(
                        "screen.rivencraft.age.trait.biomes",
                        traitName("biome_distribution", this.traits.biomeDistribution())),
                Component.translatable(
                        "screen.rivencraft.age.trait.lighting",
                        traitName("lighting", this.traits.lighting())),
                Component.translatable(
                        "screen.rivencraft.age.trait.weather",
                        traitName("weather", this.traits.weather())),
                Component.translatable(
                        "screen.rivencraft.age.trait.day_length",
                        this.traits.hasStoppedCelestialCycle()
                                ? Component.translatable("trait.rivencraft.day_length.stopped")
                                : Component.literal(String.format(
                                        Locale.ROOT,
                                        "%.2fx",
                                        this.traits.celestialPeriod()))),
                Component.translatable(
                        "screen.rivencraft.age.trait.celestial_angle",
                        Component.literal(String.format(
                                Locale.ROOT,
                                "%.0f°",
                                this.traits.celestialAngle()))),
                Component.translatable(
                        "screen.rivencraft.age.trait.celestial_phase",
                        Component.literal(String.format(
                                Locale.ROOT,
                                "%.0f%%",
                                this.traits.celestialPhase() * 100.0F)))),
                mouseX,
                mouseY);
    }

    /**
     * Shared by render and renderExploreOverlay, so it depends only on fields and the current
     * width and height.
     */
    private void renderBook(final GuiGraphics graphics, final float partialTick) {
        final int left = (this.width - BOOK_WIDTH) / 2;
        final int top = (this.height - BOOK_HEIGHT) / 2;
        LegacyBookArtwork.drawCover(graphics, left, top, true);
        if (this.pageIndex > 0) {
            LegacyBookArtwork.drawLeftPage(graphics, left, top);
        }
        if (this.pageIndex == 0) {
            // The preview is drawn before the panel page artwork, so the page is layered over it.
            if (this.age != null && this.preview != null) {
                this.preview.render(
                        graphics,
                        left + LINK_PANEL_X,
                        top + LINK_PANEL_Y,
                        LINK_PANEL_WIDTH,
                        LINK_PANEL_HEIGHT,
                        partialTick);
            }
            LegacyBookArtwork.drawPanelPage(graphics, left, top);
            // Clips the first-page text to the left-page box so long names or trait lists cannot
            // spill over the artwork.
            graphics.enableScissor(
                    left + 38, top + 38, left + 154, top + 174);
            this.renderFirstPageText(graphics, left, top);
            graphics.disableScissor();
        } else if (this.pageIndex < this.writing.entries().size()) {
            LegacyBookArtwork.drawFullPage(graphics, left, top);
            this.renderWrittenPage(graphics, left, top);
        }
        // Shows the page as "current/last", centred on x = left + 165, for example "2/3".
        final String counter = this.pageIndex + "/" + this.pageCount();
        graphics.drawString(
                this.font,
                counter,
                left + 165 - this.font.width(counter) / 2,
                top + 185,
                0xFF000000,
                false);
    }

    /**
     * Entry 0 has no page of its own, so for 4 entries the pages run 0..3 and the count is 3; it
     * never drops below 1.
     */
    private int pageCount() {
        return Math.max(1, this.writing.entries().size() - 1);
    }

    private void renderFirstPageText(
            final GuiGraphics graphics,
            final int left,
            final int top) {
        final int x = left + 40;
        // Unbound: draw the naming prompt plus a grammar verdict for the writing below the edit
        // box.
        if (this.age == null) {
            this.drawWrappedWithoutShadow(
                    graphics, Component.translatable("screen.rivencraft.age.title"), x, top + 40, 110);
            this.drawWrappedWithoutShadow(
                    graphics, Component.translatable("screen.rivencraft.age.name_prompt"), x, top + 52, 110);
            final WritingGrammar.Result grammar = WritingGrammar.parse(this.writing);
            // Any unresolved symbol is treated as fatal, even when the grammar alone would allow
            // creation.
            final boolean unresolved = this.writingSymbols.stream()
                    .anyMatch(display -> !display.resolved());
            // The fatal and unstable messages share y = top + 132 and are exclusive; the seeded
            // note below is independent of both.
            if (!grammar.canCreate() || unresolved) {
                this.drawWrappedWithoutShadow(
                        graphics,
                        Component.translatable("screen.rivencraft.age.writing.fatal"),
                        x, top + 132, 110, UNRESOLVED_TEXT_COLOR);
            } else if (grammar.writingInstability() > 0) {
                this.drawWrappedWithoutShadow(
                        graphics,
                        Component.translatable(
                                "screen.rivencraft.age.writing.unstable",
                                grammar.writingInstability()),
                        x, top + 132, 110);
            }
            if (grammar.firstIncomplete().isPresent()) {
                this.drawWrappedWithoutShadow(
                        graphics,
                        Component.translatable("screen.rivencraft.age.writing.seeded"),
                        x, top + 145, 110);
            }
            return;
        }
        int y = top + 40;
        // The custom name wins over the age name; each draw returns the y under its last line so
        // later text stacks below it.
        y = this.drawWrappedWithoutShadow(
                graphics,
                this.displayName == null ? Component.literal(this.age.name()) : this.displayName,
                x, y, 110);
        Component attribution = this.author == null || this.author.isBlank()
                ? Component.translatable("screen.rivencraft.age.unknown_author")
                : Component.literal(this.author);
        // The author is indented by 10 and narrowed to 100 so it stays inside the 110-wide column;
        // a null or blank author shows a translated "unknown" label.
        y = this.drawWrappedWithoutShadow(graphics, attribution, x + 10, y + 2, 100) + 4;
        // Books with symbols stop here; their traits are reachable only through the hover tooltip
        // in render.
        if (!this.pageFree) {
            return;
        }
        if (this.generationProfile != null) {
            // Profiles in the rivencraft namespace get a translated name from
            // "generator.rivencraft.<path>"; any other id is shown raw.
            final Component profileName = this.generationProfile.getNamespace()
                    .equals("rivencraft")
                    ? Component.translatable(
                    "generator.rivencraft."
                    + this.generationProfile.getPath())
                    : Component.literal(this.generationProfile.toString());
            y = this.drawDescription(
                    graphics,
                    Component.translatable(
                            "screen.rivencraft.age.generator",
                            profileName),
                    x, y, 110) + 2;
        }
        if (this.traits != null) {
            y = this.drawTrait(
                    graphics,
                    "biomes",
                    traitName("biome_distribution", this.traits.biomeDistribution()),
                    x, y);
            y = this.drawTrait(
                    graphics,
                    "lighting",
                    traitName("lighting", this.traits.lighting()),
                    x, y);
            y = this.drawTrait(
                    graphics,
                    "weather",
                    traitName("weather", this.traits.weather()),
                    x, y);
            final Component dayLength = this.traits.hasStoppedCelestialCycle()
                    ? Component.translatable("trait.rivencraft.day_length.stopped")
                    : Component.literal(String.format(
                    Locale.ROOT, "%.2fx", this.traits.celestialPeriod()));
            y = this.drawTrait(graphics, "day_length", dayLength, x, y);
            y = this.drawTrait(
                    graphics,
                    "celestial_angle",
                    Component.literal(String.format(
                            Locale.ROOT,
                            "%.0f°",
                            this.traits.celestialAngle())),
                    x, y);
            // The last trait's returned y is not needed, so it is discarded.
            this.drawTrait(
                    graphics,
                    "celestial_phase",
                    Component.literal(String.format(
                            Locale.ROOT,
                            "%.0f%%",
                            this.traits.celestialPhase() * 100.0F)),
                    x, y);
        }
    }

    /**
     * Builds "screen.rivencraft.age.trait.<key>" with the value as its argument and returns the
     * next y with a 2-pixel gap.
     */
    private int drawTrait(
            final GuiGraphics graphics,
            final String key,
            final Component value,
            final int x,
            final int y) {
        return this.drawDescription(
                graphics,
                Component.translatable("screen.rivencraft.age.trait." + key, value),
                x, y, 110) + 2;
    }

    /**
     * Callers reach this only after the pageFree return with age set, so the glyph branch is the
     * one taken there; it draws the plain string and loses component styling.
     */
    private int drawDescription(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            final int y,
            final int maxWidth) {
        return this.pageFree && this.age != null
                ? SymbolPageTextures.drawGlyphText(
                graphics, text.getString(), x, y, maxWidth)
                : this.drawWrappedWithoutShadow(graphics, text, x, y, maxWidth);
    }

    /**
     * Lowercases the enum constant into the key, for example group "lighting" with a constant
     * named FOO_BAR gives "trait.rivencraft.lighting.foo_bar".
     */
    private static Component traitName(final String group, final Enum<?> value) {
        return Component.translatable(
                "trait.rivencraft." + group + "." + value.name().toLowerCase(Locale.ROOT));
    }

    private void renderWrittenPage(
            final GuiGraphics graphics,
            final int left,
            final int top) {
        // The page index is the entry index, since page 0 is the title page and entry 0 is never
        // drawn here.
        final WritingEntry entry = this.writing.entries().get(this.pageIndex);
        final int x = left + 176;
        if (entry.kind() == WritingEntry.Kind.LINK_PANEL) {
            this.drawWrappedWithoutShadow(
                    graphics,
                    Component.translatable("item.rivencraft.page.link_panel"),
                    x, top + 39, 126);
            return;
        }
        // Counts SYMBOL entries up to and including this page, minus one, to find this symbol's
        // display slot; for [SYMBOL, LINK_PANEL, SYMBOL] on page 2 the count is 2, giving slot 1.
        final int symbolIndex = (int) this.writing.entries().subList(0, this.pageIndex + 1).stream()
                .filter(candidate -> candidate.kind() == WritingEntry.Kind.SYMBOL)
                .count() - 1;
        // When fewer display entries arrived than symbols, an unresolved entry is built from the
        // page's own symbol; orElseThrow throws if that entry carries none.
        final SymbolDisplayMetadata display = symbolIndex < this.writingSymbols.size()
                ? this.writingSymbols.get(symbolIndex)
                : SymbolDisplayMetadata.unresolved(entry.symbol().orElseThrow());
        graphics.enableScissor(left + 174, top + 26, left + 306, top + 172);
        // The image is always drawn 128x128 on screen; an unresolved 16-pixel texture is read
        // whole and scaled up eightfold.
        final int textureSize = display.resolved() ? 128 : 16;
        graphics.blit(
                SymbolPageTextures.forDisplay(display),
                left + 177,
                top + 29,
                128,
                128,
                0.0F,
                0.0F,
                textureSize,
                textureSize,
                textureSize,
                textureSize);
        // Unresolved symbols also print their id in the warning colour under the image.
        if (!display.resolved()) {
            this.drawWrappedWithoutShadow(
                    graphics,
                    Component.literal(display.id().toString()),
                    x, top + 151, 126, UNRESOLVED_TEXT_COLOR);
        }
        graphics.disableScissor();
    }

    /**
     * Clamps the target to 0..pageCount(); an unchanged page returns early so no sound plays at
     * either end.
     */
    private void turnPage(final int direction) {
        final int nextPage = Math.max(
                0, Math.min(this.pageCount(), this.pageIndex + direction));
        if (nextPage == this.pageIndex) {
            return;
        }
        this.pageIndex = nextPage;
        this.minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.65F));
        // Naming and explore widgets belong to the title page only; any of them may be null
        // depending on bound state and renderer support.
        if (this.titleInput != null) {
            this.titleInput.visible = this.pageIndex == 0;
        }
        if (this.createButton != null) {
            this.createButton.visible = this.pageIndex == 0;
        }
        if (this.cancelButton != null) {
            this.cancelButton.visible = this.pageIndex == 0;
        }
        if (this.exploreButton != null) {
            this.exploreButton.visible = this.pageIndex == 0;
        }
    }
    /**
     * Runs whenever this screen is replaced, including by setScreen(null) for the overlay; the
     * flag check keeps the preview alive in that case.
     */
    @Override
    public void removed() {
        if (this.preview != null && !this.movingToExploreOverlay) {
            // A release message is sent only when the preview supports exploration, matching the
            // flag sent with the request in init.
            if (this.preview.supportsExploration()) {
                PacketDistributor.sendToServer(new ReleaseLinkPreviewPayload());
            }
            this.preview.close();
            this.preview = null;
        }
    }

    /**
     * Preview data that arrives after close is dropped because the preview is then null.
     */
    public void acceptPreview(final LinkPreviewPayload payload) {
        if (this.preview != null) {
            this.preview.accept(payload);
        }
    }

    @Override
    public boolean mouseClicked(
            final double mouseX,
            final double mouseY,
            final int button) {
        // A right-click while exploring resets the view first, before any other click handling.
        if (this.preview != null && this.preview.isExploring()
                && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            this.resetExploration();
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            final int left = (this.width - BOOK_WIDTH) / 2;
            final int top = (this.height - BOOK_HEIGHT) / 2;
            // On page 0 of a bound book, a left-click inside the link panel links at once and
            // closes the screen.
            if (this.pageIndex == 0 && this.age != null
                    && mouseX >= left + LINK_PANEL_X
                    && mouseX < left + LINK_PANEL_X + LINK_PANEL_WIDTH
                    && mouseY >= top + LINK_PANEL_Y
                    && mouseY < top + LINK_PANEL_Y + LINK_PANEL_HEIGHT) {
                this.link();
                return true;
            }
            if (mouseY >= top + 164 && mouseY < top + 195) {
                if (this.pageIndex > 0 && mouseX >= left + 7 && mouseX < left + 35) {
                    this.turnPage(-1);
                    return true;
                }
                if (this.pageIndex < this.pageCount()
                        && mouseX >= left + BOOK_WIDTH - 34
                        && mouseX < left + BOOK_WIDTH - 7) {
                    this.turnPage(1);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY) {
        if (this.preview != null && this.preview.isExploring()
                && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.preview.rotate(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Arrow keys turn pages only while the name box is not focused, so they still move the
        // text cursor when typing.
        if (this.titleInput == null || !this.titleInput.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_LEFT && this.pageIndex > 0) {
                this.turnPage(-1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT && this.pageIndex < this.pageCount()) {
                this.turnPage(1);
                return true;
            }
        }
        // The preview sees a key before the default handling and can consume it.
        return (this.preview != null && this.preview.keyPressed(keyCode, scanCode))
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(final int keyCode, final int scanCode, final int modifiers) {
        return (this.preview != null && this.preview.keyReleased(keyCode, scanCode))
                || super.keyReleased(keyCode, scanCode, modifiers);
    }

    /**
     * The flag must be set before setScreen(null), because that call triggers removed(), which
     * would otherwise close and release the preview.
     */
    private void enterExploreOverlay() {
        if (this.bookStandPos != null) {
            return;
        }
        this.preview.setExploring(true);
        this.movingToExploreOverlay = true;
        ClientBookExploreOverlay.open(this);
        this.minecraft.setScreen(null);
    }

    /**
     * Assumes exploring is active; exploreButton exists only when the preview supports
     * exploration.
     */
    private void resetExploration() {
        this.preview.resetView();
        this.exploreButton.setMessage(EXPLORE_ICON);
    }

    @Override
    public Screen asScreen() {
        return this;
    }

    @Override
    public void tickExploreOverlay() {
        this.preview.tick();
    }

    /**
     * While the overlay draws, this screen is not current, so its size is refreshed from the
     * window before the book is laid out.
     */
    @Override
    public void renderExploreOverlay(final GuiGraphics graphics, final float partialTick) {
        this.width = this.minecraft.getWindow().getGuiScaledWidth();
        this.height = this.minecraft.getWindow().getGuiScaledHeight();
        this.renderBook(graphics, partialTick);
        final int left = (this.width - BOOK_WIDTH) / 2;
        final int top = (this.height - BOOK_HEIGHT) / 2;
        graphics.drawCenteredString(
                this.font,
                Component.translatable("screen.rivencraft.book.return_from_explore"),
                left + LINK_PANEL_X + LINK_PANEL_WIDTH / 2,
                top + 154,
                BOOK_TEXT_COLOR);
    }

    /**
     * The flag is cleared first so a later close releases the preview; setScreen re-runs init,
     * which keeps the existing preview.
     */
    @Override
    public void returnFromExploreOverlay() {
        this.movingToExploreOverlay = false;
        this.preview.resetView();
        this.minecraft.setScreen(this);
    }

    /**
     * Closes the preview locally without the release message that removed() would send.
     */
    @Override
    public void abandonExploreOverlay() {
        this.movingToExploreOverlay = false;
        if (this.preview != null) {
            this.preview.close();
            this.preview = null;
        }
    }

    @Override
    public void acceptExplorePreview(final LinkPreviewPayload payload) {
        this.acceptPreview(payload);
    }

    /**
     * The location flags mirror those of the preview request; the screen closes right after
     * sending.
     */
    private void link() {
        PacketDistributor.sendToServer(
                new UseDescriptiveBookPayload(
                        this.bookStandPos != null,
                        this.bookStandPos == null && this.hand == InteractionHand.OFF_HAND,
                        this.bookStandPos == null ? BlockPos.ZERO : this.bookStandPos));
        this.onClose();
    }

    /**
     * A name that is empty after stripping sends nothing and leaves the screen open.
     */
    private void createAge() {
        final String name = this.titleInput.getValue().strip();
        if (name.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new BindDescriptiveBookPayload(
                this.bookStandPos != null,
                this.bookStandPos == null && this.hand == InteractionHand.OFF_HAND,
                this.bookStandPos == null ? BlockPos.ZERO : this.bookStandPos,
                name));
        this.onClose();
    }

    private int drawWrappedWithoutShadow(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            int y,
            final int maxWidth) {
        return this.drawWrappedWithoutShadow(graphics, text, x, y, maxWidth, BOOK_TEXT_COLOR);
    }

    /**
     * Splits the text into lines no wider than maxWidth, draws each without shadow and returns the
     * y under the last line; three lines with a line height of 9 return y + 27.
     */
    private int drawWrappedWithoutShadow(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            int y,
            final int maxWidth,
            final int color) {
        for (final FormattedCharSequence line : this.font.split(text, maxWidth)) {
            graphics.drawString(this.font, line, x, y, color, false);
            y += this.font.lineHeight;
        }
        return y;
    }
}
