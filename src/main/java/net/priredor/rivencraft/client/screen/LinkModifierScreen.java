/*
 * Drives the link modifier container. Six toggle squares and a two-step delete button send menu
 * button clicks to the server, while two text boxes edit the book's title and seed through custom
 * payloads. refreshControls runs once at init and then every container tick, copying the menu's
 * book name and seed into the boxes unless the player is typing in them, so server-side changes
 * show without overwriting edits. Title text is sent on every change while focused; the seed is
 * sent only when committed by Enter or by a click outside its box.
 */
package net.priredor.rivencraft.client.screen;

import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.network.SetLinkModifierSeedPayload;
import net.priredor.rivencraft.network.SetLinkModifierTitlePayload;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Edits a book's link properties, title and seed. */
public final class LinkModifierScreen extends AbstractContainerScreen<LinkModifierMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("rivencraft",
                    "textures/gui/link_modifier_legacy.png");

    // Property flag shown by each toggle square.
    private static final int[] FLAGS = {
            1, 8,
            16, 4,
            32, 64
    };
    // Menu button id sent when the matching toggle square is clicked.
    private static final int[] IDS = {
            1, 3,
            5, 2,
            6, 7
    };

    private EditBox titleInput;
    private EditBox seedInput;
    /**
     * Copy of the book last loaded into the title box, compared by item and components to detect a
     * change.
     */
    private ItemStack lastBook = ItemStack.EMPTY;
    /**
     * Starts at Long.MIN_VALUE, so any other seed the menu reports differs from it and is loaded
     * on the first refresh.
     */
    private long lastSeed = Long.MIN_VALUE;

    public LinkModifierScreen(LinkModifierMenu menu, Inventory inventory,
                              Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 166;
        inventoryLabelX = 8;
        inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        titleInput = new EditBox(font, leftPos + 80, topPos + 56, 87, 14,
                Component.translatable("screen.rivencraft.link_modifier.title"));
        titleInput.setMaxLength(32);
        // setValue from refreshControls also fires this responder; the focus check keeps those
        // programmatic loads from being echoed back to the server.
        titleInput.setResponder(value -> {
            if (titleInput.isFocused()) {
                PacketDistributor.sendToServer(
                        new SetLinkModifierTitlePayload(menu.containerId, value));
            }
        });
        addRenderableWidget(titleInput);
        seedInput = new EditBox(font, leftPos + 80, topPos + 15, 87, 14,
                Component.translatable("screen.rivencraft.link_modifier.seed"));
        seedInput.setMaxLength(21);
        seedInput.setTooltip(Tooltip.create(
                Component.translatable("screen.rivencraft.link_modifier.seed_warning")));
        addRenderableWidget(seedInput);
        // Fills both boxes from the menu right away instead of waiting for the first tick.
        refreshControls();
    }

    private void click(int id) {
        // Without a game mode the click is dropped silently.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void containerTick() {
        refreshControls();
    }

    private void submitSeed() {
        // Sends the raw text unparsed, and only when it differs from the menu's current seed, so
        // committing an unchanged value sends nothing.
        if (seedInput.visible && !seedInput.getValue().equals(Long.toString(menu.seed()))) {
            PacketDistributor.sendToServer(new SetLinkModifierSeedPayload(menu.containerId,
                    seedInput.getValue()));
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused box consumes every key, so keys such as the inventory key type text instead of
        // closing the screen.
        if (seedInput.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitSeed();
            } else if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                seedInput.keyPressed(keyCode, scanCode, modifiers);
            }
            // Escape and Enter both drop focus; only Enter submits, so Escape leaves the typed
            // text unsent.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER
                    || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                setFocused(null);
                seedInput.setFocused(false);
            }
            return true;
        }
        if (titleInput.isFocused()) {
            // Escape only drops focus here and does not close the screen; text changes have
            // already gone out through the responder.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                setFocused(null);
                titleInput.setFocused(false);
            } else {
                titleInput.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click anywhere outside a focused seed box commits it and drops focus, then the click
        // is handled as usual.
        if (seedInput.isFocused()
                && (mouseX < seedInput.getX() || mouseX >= seedInput.getX() + seedInput.getWidth()
                || mouseY < seedInput.getY()
                || mouseY >= seedInput.getY() + seedInput.getHeight())) {
            submitSeed();
            setFocused(null);
            seedInput.setFocused(false);
        }
        if (button == 0) {
            // Square i sits in column i / 3 and row i % 3, 20 pixels apart: i = 4 is at (25, 30)
            // and sends id 6 for flag 32.
            for (int i = 0; i < FLAGS.length; i++) {
                if (inside(mouseX, mouseY, 5 + (i / 3) * 20,
                        10 + (i % 3) * 20, 18, 18)) {
                    // Without a book the click is still consumed but nothing is sent.
                    if (!menu.book().isEmpty()) {
                        click(IDS[i]);
                    }
                    return true;
                }
            }
            // The delete button moves from x 120 to 140 once the menu awaits confirmation, so the
            // confirming click must land on the new square; both steps send id 4.
            if (menu.canDelete(minecraft.player) && inside(mouseX, mouseY,
                    menu.awaitingDeletionConfirmation() ? 140 : 120, 32, 18, 18)) {
                click(4);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int width,
                           int height) {
        // Half-open rectangle relative to the GUI origin: the right and bottom edges count as
        // outside.
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    private void refreshControls() {
        ItemStack book = menu.book();
        // Compares item and components, so a rename or property change also counts as a new book.
        boolean bookChanged = !ItemStack.isSameItemSameComponents(book, lastBook);
        // While the title is being edited, lastBook is left stale, so the reload happens on the
        // first tick after focus is lost.
        if (bookChanged && !titleInput.isFocused()) {
            Component custom = book.get(DataComponents.CUSTOM_NAME);
            titleInput.setValue(custom == null ? "" : custom.getString());
            lastBook = book.copy();
        }
        boolean hasBook = !book.isEmpty();
        titleInput.setEditable(hasBook);
        // The seed box is hidden and read-only whenever the menu reports no seed.
        seedInput.visible = menu.hasSeed();
        seedInput.setEditable(menu.hasSeed());
        // Reloads when the seed or the book changed, but never over a focused box.
        if (seedInput.visible && !seedInput.isFocused()
                && (lastSeed != menu.seed() || bookChanged)) {
            lastSeed = menu.seed();
            seedInput.setValue(Long.toString(lastSeed));
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX,
                            int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        LinkProperties properties = menu.book().getOrDefault(ModDataComponents.LINK_PROPERTIES.get(),
                LinkProperties.NONE);
        for (int i = 0; i < FLAGS.length; i++) {
            // Flag 64 is not read directly; platformEnabled decides it from the book type.
            boolean enabled = FLAGS[i] == 64
                    ? platformEnabled(properties) : properties.has(FLAGS[i]);
            square(graphics, 5 + (i / 3) * 20, 10 + (i % 3) * 20, enabled, false);
        }
        // The retire square lights up while awaiting confirmation, and a red confirm square
        // appears beside it.
        if (menu.canDelete(minecraft.player)) {
            square(graphics, 120, 32, menu.awaitingDeletionConfirmation(), false);
            if (menu.awaitingDeletionConfirmation()) {
                square(graphics, 140, 32, false, true);
            }
        }
    }

    private void square(GuiGraphics graphics, int x, int y, boolean enabled,
                        boolean danger) {
        int sx = leftPos + x;
        int sy = topPos + y;
        graphics.fill(sx, sy, sx + 18, sy + 18, 0xFFAAAAAA);
        // Danger takes precedence over enabled.
        graphics.fill(sx + 2, sy + 2, sx + 17, sy + 17,
                danger ? 0xFFAA5555 : enabled ? 0xFFBBBBBB : 0xFF777777);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0x404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Toggle tooltips need a book; the first hovered square wins and also skips the delete
        // tooltip.
        if (!menu.book().isEmpty()) {
            for (int i = 0; i < FLAGS.length; i++) {
                if (inside(mouseX, mouseY, 5 + (i / 3) * 20, 10 + (i % 3) * 20,
                        18, 18)) {
                    Component text = FLAGS[i] == 64
                            ? Component.literal("Generate Platform: "
                                    + (platformEnabled(menu.book()
                                    .getOrDefault(ModDataComponents.LINK_PROPERTIES.get(),
                                            LinkProperties.NONE)) ? "On" : "Off"))
                            : LinkProperties.name(FLAGS[i]);
                    graphics.renderTooltip(font, text, mouseX, mouseY);
                    return;
                }
            }
        }
        // The tooltip follows the same two positions as the click test.
        if (menu.canDelete(minecraft.player) && inside(mouseX, mouseY,
                menu.awaitingDeletionConfirmation() ? 140 : 120, 32, 18, 18)) {
            graphics.renderTooltip(font, Component.translatable(
                    menu.awaitingDeletionConfirmation()
                            ? "screen.rivencraft.link_modifier.confirm"
                            : "screen.rivencraft.link_modifier.retire"), mouseX, mouseY);
        }
    }

    private boolean platformEnabled(LinkProperties properties) {
        // Linking books opt in with GENERATE_PLATFORM; any other book has the platform unless
        // DISABLE_PLATFORM is set.
        return menu.book().is(ModItems.LINKING_BOOK.get())
                ? properties.has(LinkProperties.GENERATE_PLATFORM)
                : !properties.has(LinkProperties.DISABLE_PLATFORM);
    }
}
