/*
 * Client screen for the link modifier menu, with a title field, a seed field, six property toggles
 * and a two-step retire and confirm pair. Toggles and retire buttons go to the server through
 * handleInventoryButtonClick with an id per button. Title edits are sent as a payload on every
 * change, while the seed is sent only when committed with Enter or by clicking outside its field.
 * refreshControls runs from init and from every containerTick, copying the book, seed and retire
 * state from the menu into the widgets. It uses lastBook, seedAge and lastSeed so that text the
 * player is typing is not overwritten, and the refreshing flag stops its own title writes from
 * being sent back.
 */
package net.priredor.rivencraft.client;

import java.util.Objects;
import java.util.function.Supplier;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.network.SetLinkModifierSeedPayload;
import net.priredor.rivencraft.network.SetLinkModifierTitlePayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class LinkModifierScreen extends AbstractContainerScreen<LinkModifierMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/link_modifier_legacy.png");
    /**
     * Parallel arrays indexed by button position: FLAGS is the bit tested by selected, IDS is the
     * button id sent to the menu, and NAMES is the translation key suffix.
     */
    private static final int[] FLAGS = {1, 8, 16, 4, 32, 64};
    private static final int[] IDS = {1, 3, 5, 2, 6, 7};
    private static final String[] NAMES = {"disarm", "intra_linking", "intra_linking_only", "maintain_momentum", "relative_link", "generate_platform"};
    private EditBox titleInput, seedInput;
    /**
     * Age id read from the book when the seed field was last reset; it is also sent with the seed
     * payload, and while null no seed is submitted.
     */
    private Identifier seedAge;
    /**
     * Starts as a value a synced seed is unlikely to equal, so the first tick writes the field.
     */
    private long lastSeed = Long.MIN_VALUE;
    private ItemStack lastBook = ItemStack.EMPTY;
    private boolean refreshing;
    private Button retireButton, confirmRetireButton;
    private final Button[] options = new Button[6];

    public LinkModifierScreen(LinkModifierMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
        inventoryLabelY = 72;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        titleInput = new EditBox(font, leftPos + 80, topPos + 56, 87, 14, Component.translatable("screen.rivencraft.link_modifier.title"));
        titleInput.setMaxLength(32);
        // setValue also fires the responder, so refreshControls raises refreshing around its own
        // writes to avoid sending the server's title back to it.
        titleInput.setResponder(value -> {
            if (!refreshing) ClientPacketDistributor.sendToServer(new SetLinkModifierTitlePayload(menu.containerId, value));
        });
        addRenderableWidget(titleInput);
        seedInput = new EditBox(font, leftPos + 80, topPos + 15, 87, 14, Component.translatable("screen.rivencraft.link_modifier.seed"));
        seedInput.setMaxLength(21);
        seedInput.setTooltip(Tooltip.create(Component.translatable("screen.rivencraft.link_modifier.seed_warning")));
        addRenderableWidget(seedInput);

        for (int index = 0; index < options.length; index++) {
            int option = index;
            // Two columns of three: index / 3 picks the column and index % 3 the row on a 20 px
            // pitch, e.g. index 4 sits at (+25, +30).
            options[index] = addRenderableWidget(new Button(leftPos + 5 + (index / 3) * 20, topPos + 10 + (index % 3) * 20, 18, 18,
                    label(index), button -> {
                if (minecraft != null && minecraft.gameMode != null)
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, IDS[option]);
            }, Supplier::get) {
                @Override
                protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                    int x = getX(), y = getY();
                    graphics.fill(x, y, x + 18, y + 18, isHoveredOrFocused() ? 0xffffffff : 0xffaaaaaa);
                    // The inner square is dark when the option is unavailable, light when the
                    // property is on and mid-grey when it is off.
                    graphics.fill(x + 2, y + 2, x + 17, y + 17,
                            !active ? 0xff555555 : selected(option, menu.book().getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE))
                                    ? 0xffbbbbbb : 0xff777777);
                }
            });
            options[index].setTooltip(Tooltip.create(label(index)));
        }

        // Arguments are the x offset, the button id sent to the menu, the key suffix, and whether
        // the button always draws in red.
        retireButton = addRenderableWidget(new RetirementButton(120, 4, "retire", false));
        confirmRetireButton = addRenderableWidget(new RetirementButton(140, 8, "confirm", true));
        refreshControls();
    }

    private final class RetirementButton extends Button {
        private final boolean danger;

        RetirementButton(int x, int action, String name, boolean danger) {
            super(LinkModifierScreen.this.leftPos + x, LinkModifierScreen.this.topPos + 32, 18, 18,
                    Component.translatable("screen.rivencraft.link_modifier." + name), button -> {
                        if (LinkModifierScreen.this.minecraft != null && LinkModifierScreen.this.minecraft.gameMode != null)
                            LinkModifierScreen.this.minecraft.gameMode.handleInventoryButtonClick(
                                    LinkModifierScreen.this.menu.containerId, action);
                    }, Button.DEFAULT_NARRATION);
            this.danger = danger;
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            int left = getX(), top = getY();
            graphics.fill(left, top, left + 18, top + 18, isHoveredOrFocused() ? 0xffffffff : 0xffaaaaaa);
            graphics.fill(left + 2, top + 2, left + 17, top + 17,
                    danger ? 0xffaa5555 : LinkModifierScreen.this.menu.awaitingRetirementConfirmation() ? 0xffbbbbbb : 0xff777777);
        }
    }

    @Override
    protected void containerTick() {
        refreshControls();
    }

    /** Syncs the title, seed field and buttons with the book currently in the menu. */
    private void refreshControls() {
        ItemStack book = menu.book();
        // The title is reloaded only when the book's components differ from the snapshot, and then
        // only if the item type changed or the field is unfocused; lastBook is not updated while
        // skipped, so the sync happens once focus leaves.
        if ((!ItemStack.isSameItem(book, lastBook) || !titleInput.isFocused()) && !ItemStack.isSameItemSameComponents(book, lastBook)) {
            Component name = book.get(DataComponents.CUSTOM_NAME);
            refreshing = true;
            titleInput.setValue(name == null ? "" : name.getString());
            refreshing = false;
            // Keeping a copy means later changes to the menu's stack do not alter the snapshot.
            lastBook = book.copy();
        }
        titleInput.setEditable(!book.isEmpty());
        boolean canRetire = minecraft != null && minecraft.player != null && menu.canRetire(minecraft.player);
        if (retireButton != null) {
            retireButton.visible = canRetire;
            // Retire is disabled while a confirmation is pending, and confirm is shown and enabled
            // only then.
            retireButton.active = canRetire && !menu.awaitingRetirementConfirmation();
            confirmRetireButton.visible = canRetire && menu.awaitingRetirementConfirmation();
            confirmRetireButton.active = confirmRetireButton.visible;
        }

        Identifier age = book.get(Rivencraft.AGE_BOOK_ID.get());
        // A different age id, including a switch to a book without one, drops focus and replaces
        // any unsent seed text with the menu's seed.
        if (!Objects.equals(seedAge, age)) {
            seedInput.setFocused(false);
            seedAge = age;
            seedInput.setValue(Long.toString(menu.seed()));
            lastSeed = menu.seed();
        }
        seedInput.visible = menu.hasSeed();
        seedInput.setEditable(seedInput.visible);
        if (!seedInput.visible) seedInput.setFocused(false);
        else if (!seedInput.isFocused() && (lastSeed != menu.seed() || !seedInput.getValue().equals(Long.toString(menu.seed())))) {
            lastSeed = menu.seed();
            seedInput.setValue(Long.toString(lastSeed));
        }
        for (int i = 0; i < options.length; i++) if (options[i] != null) {
            options[i].active = available(i);
            Component label = label(i);
            // The message is replaced only when it changed, so the tooltip is not rebuilt on every
            // tick.
            if (!options[i].getMessage().equals(label)) {
                options[i].setMessage(label);
                options[i].setTooltip(Tooltip.create(label));
            }
        }
    }

    private boolean available(int index) {
        // Every option needs a book; options 1 and 2 (the intra-linking pair) also require a
        // linking book.
        return !menu.book().isEmpty() && (index != 1 && index != 2 || menu.book().is(Rivencraft.LINKING_BOOK.get()));
    }

    private Component label(int index) {
        Component name = Component.translatable("item.rivencraft.link_property." + NAMES[index]);
        // The On and Off suffixes are literal text, not translated.
        return name.copy().append(selected(index, menu.book().getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE)) ? ": On" : ": Off");
    }

    private void submitSeed() {
        // Sent only when the field is shown, an age is known and the text differs from the menu's
        // seed; the raw text is sent unparsed.
        if (seedInput.visible && seedAge != null && !seedInput.getValue().equals(Long.toString(menu.seed())))
            ClientPacketDistributor.sendToServer(new SetLinkModifierSeedPayload(menu.containerId, seedAge, seedInput.getValue()));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking anywhere outside the focused seed field commits it before normal click
        // handling.
        if (seedInput.isFocused() && !seedInput.isMouseOver(event.x(), event.y())) {
            submitSeed();
            seedInput.setFocused(false);
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (seedInput != null && seedInput.isFocused()) {
            // Enter (main or keypad) commits the seed and clears focus.
            if (event.isConfirmation()) {
                submitSeed();
                seedInput.setFocused(false);
                setFocused(null);
                return true;
            }
            // While the seed field is focused it takes every key except Escape, so keys such as
            // the inventory key do not close the screen.
            if (!event.isEscape()) { seedInput.keyPressed(event); return true; }
        }
        // The title field likewise swallows keys while focused, and Escape still reaches the
        // superclass.
        if (titleInput != null && titleInput.isFocused() && !event.isEscape()) { titleInput.keyPressed(event); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
    }

    private boolean selected(int index, LinkProperties properties) {
        // Option 5 depends on the book: a linking book shows On only with GENERATE_PLATFORM set,
        // while any other book shows On unless DISABLE_PLATFORM is set.
        return index != 5 ? properties.has(FLAGS[index]) :
                menu.book().is(Rivencraft.LINKING_BOOK.get()) ? properties.has(LinkProperties.GENERATE_PLATFORM) : !properties.has(LinkProperties.DISABLE_PLATFORM);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff404040, false);
    }
}
