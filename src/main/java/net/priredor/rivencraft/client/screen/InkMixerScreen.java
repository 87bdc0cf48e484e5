/*
 * Draws the ink mixer's container screen around a circular basin. A left or right click there with
 * a carried stack passes that stack to the menu, and hovering shows the remaining ink and each
 * modifier's chance read from the menu. While ink remains, renderBg darkens the basin and draws an
 * animated glyph whose color cycles through the active modifiers. Any rise in a chance since the
 * previous frame makes the glyph flash brighter and larger for a moment. The glyph keeps its
 * frame-to-frame state in lastChances and lastAdditionTime, and a press consumed over the basin
 * sets a flag so its matching release is swallowed too.
 */
package net.priredor.rivencraft.client.screen;

import java.util.ArrayList;
import java.util.Optional;

import net.priredor.rivencraft.menu.InkMixerMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;

public final class InkMixerScreen extends AbstractContainerScreen<InkMixerMenu> {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/gui/ink_mixer_legacy.png");
    /**
     * Basin centre relative to the GUI origin; overBasin and the glyph both measure from it.
     */
    private static final int BASIN_X = 88;
    private static final int BASIN_Y = 49;
    private static final int BASIN_RADIUS = 30;
    /**
     * Opaque colors indexed by modifier 0 to 2, the same order the tooltip names them; blendRgb
     * keeps only their RGB bytes.
     */
    private static final int[] PROPERTY_COLORS = {0xFFE84848, 0xFF5555FF, 0xFF55EF55};

    /**
     * Chances seen on the previous glyph frame; only updated while ink remains, since the glyph is
     * drawn only then.
     */
    private final int[] lastChances = new int[3];
    /**
     * Set when a basin press is consumed so that the following release is consumed as well.
     */
    private boolean basinClickPendingRelease;
    /**
     * Wall-clock millis of the last chance increase; drives the 700 ms flash and is reset to 0
     * when no modifier is active.
     */
    private long lastAdditionTime;

    public InkMixerScreen(InkMixerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 181;
        inventoryLabelY = 87;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls renderBg directly in place of the default dimmed backdrop.
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The 66x65 basin layer goes down first; the full frame blitted after it is drawn on top.
        graphics.blit(BACKGROUND, leftPos + 54, topPos + 16, 179, 16, 66, 65, 256, 256);
        if (menu.inkRemaining() > 0) {
            graphics.fill(leftPos + 54, topPos + 16, leftPos + 120, topPos + 81, 0xFF101014);
            renderPropertyGlyph(graphics);
        }
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the player inventory title is drawn; the screen title is left out.
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        if (overBasin(mouseX, mouseY)) {
            ArrayList<Component> lines = new ArrayList<>();
            // Ink is shown against a fixed capacity of 16.
            lines.add(Component.translatable("screen.rivencraft.ink_mixer.ink",
                    menu.inkRemaining(), 16));
            lines.add(Component.translatable("screen.rivencraft.ink_mixer.additive_hint"));
            for (int index = 0; index < 3; index++) {
                int chance = menu.modifierChancePermille(index);
                // Modifiers at zero chance get no line.
                if (chance > 0) {
                    MutableComponent property = switch (index) {
                        case 0 -> Component.translatable("item.rivencraft.link_property.disarm");
                        case 1 -> Component.translatable("item.rivencraft.link_property.maintain_momentum");
                        default -> Component.translatable("item.rivencraft.link_property.intra_linking");
                    };
                    // Chance is in permille, so 125 shows as 12.5.
                    lines.add(Component.translatable(
                            "screen.rivencraft.ink_mixer.chance",
                            property,
                            chance / 10.0));
                }
            }
            graphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only with a carried stack; an empty-handed click falls through to normal slot handling.
        if ((button == 0 || button == 1) && overBasin(mouseX, mouseY) && !menu.getCarried().isEmpty()) {
            // Forwards the press as a pickup click on menu slot 3, using the same button.
            slotClicked(menu.getSlot(3), 3, button, ClickType.PICKUP);
            basinClickPendingRelease = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Swallows the one release paired with a consumed basin press, so the base screen never
        // handles a release whose press it did not see.
        if (basinClickPendingRelease) {
            basinClickPendingRelease = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean overBasin(double mouseX, double mouseY) {
        double dx = mouseX - leftPos - BASIN_X;
        double dy = mouseY - topPos - BASIN_Y;
        // Strict circle test: dx 18, dy 24 gives 900, which is not below 30 squared, so a point
        // exactly on the rim is outside.
        return dx * dx + dy * dy < BASIN_RADIUS * BASIN_RADIUS;
    }

    private void renderPropertyGlyph(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        int[] active = new int[3];
        int activeCount = 0;
        int strongestChance = 0;
        for (int index = 0; index < lastChances.length; index++) {
            int chance = menu.modifierChancePermille(index);
            // Any rise since the last frame restarts the flash.
            if (chance > lastChances[index]) {
                lastAdditionTime = now;
            }
            lastChances[index] = chance;
            if (chance > 0) {
                active[activeCount++] = index;
                strongestChance = Math.max(strongestChance, chance);
            }
        }
        // With nothing active the glyph is skipped and the flash is reset.
        if (activeCount == 0) {
            lastAdditionTime = 0;
            return;
        }
        // Each modifier leads for 1.8 s. With active = {0, 2} and cycle 10.5, primary is
        // active[0], secondary is active[1], and blend is (1 - cos(0.5π)) / 2 = 0.5, an eased
        // crossfade from 0 to 1 over each period.
        double cycle = now / 1800.0;
        int primary = active[(int) cycle % activeCount];
        int secondary = active[((int) cycle + 1) % activeCount];
        double blend = (1.0 - Math.cos((cycle % 1.0) * Math.PI)) / 2.0;
        int rgb = blendRgb(PROPERTY_COLORS[primary], PROPERTY_COLORS[secondary], blend);
        // Flash strength is 1 at the moment of an increase and falls linearly to 0 after 700 ms.
        double addition = Math.max(0.0, 1.0 - (now - lastAdditionTime) / 700.0);
        // Chance 500 with no flash gives alpha 70 + 70 = 140; the flash adds up to 45 more, and
        // the clamp keeps the byte within 0 to 255.
        int alpha = Math.clamp((int) (70.0 + strongestChance * 0.14 + addition * 45.0), 0, 255);
        int color = (alpha << 24) | rgb;
        int centerX = leftPos + BASIN_X;
        int centerY = topPos + BASIN_Y;
        double spin = now / 1200.0;
        // Four spiral arms a quarter turn apart, each 31 points sweeping 0.9 rad outward from
        // radius 3 to 18, or to 21 at full flash.
        for (int arm = 0; arm < 4; arm++) {
            for (int sample = 0; sample <= 30; sample++) {
                double progress = sample / 30.0;
                double angle = spin + arm * Math.PI / 2.0 + progress * 0.9;
                double radius = 3.0 + progress * (15.0 + addition * 3.0);
                plot(graphics, centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius, color);
            }
        }
        // A ring of 96 points at radius 19, one every π/48 so the whole circle is covered, turning
        // at 0.3 of the arms' speed; a dotted outer ring at 23 appears once any chance reaches
        // 990.
        for (int sample = 0; sample < 96; sample++) {
            double angle = sample * Math.PI / 48.0 + spin * 0.3;
            plot(graphics, centerX + Math.cos(angle) * 19.0, centerY + Math.sin(angle) * 19.0, color);
            if (strongestChance >= 990 && sample % 2 == 0) {
                plot(graphics, centerX + Math.cos(angle) * 23.0, centerY + Math.sin(angle) * 23.0, color);
            }
        }
    }

    /**
     * Linear per-channel mix truncated to int, with alpha dropped: halfway between 0xE84848 and
     * 0x5555FF gives red 158, green 78 and blue 163.
     */
    private static int blendRgb(int first, int second, double amount) {
        int red = (int) (((first >> 16) & 0xFF) * (1.0 - amount) + ((second >> 16) & 0xFF) * amount);
        int green = (int) (((first >> 8) & 0xFF) * (1.0 - amount) + ((second >> 8) & 0xFF) * amount);
        int blue = (int) ((first & 0xFF) * (1.0 - amount) + (second & 0xFF) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    private static void plot(GuiGraphics graphics, double x, double y, int color) {
        // Rounds to the nearest pixel and fills a single 1x1 cell.
        int pixelX = (int) Math.round(x);
        int pixelY = (int) Math.round(y);
        graphics.fill(pixelX, pixelY, pixelX + 1, pixelY + 1, color);
    }
}
