/*
 * Client screen for the ink mixer menu that draws the mixer frame and, while the menu reports ink,
 * a dark basin with an animated glyph whose colour cycles through the active modifiers. Hovering
 * the circular basin shows a tooltip with the ink count out of 16 and the chance of each modifier.
 * A left or right click there while carrying a stack is sent as a pickup on slot 3, and the
 * matching release is swallowed. Each frame the glyph compares current chances with the ones it
 * stored last frame, and any rise starts a short brightness pulse.
 */
package net.priredor.rivencraft.client;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.menu.InkMixerMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public final class InkMixerScreen extends AbstractContainerScreen<InkMixerMenu> {
	private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/ink_mixer_legacy.png");
	/**
	 * Basin centre in GUI-local pixels; overBasin adds leftPos/topPos and tests against
	 * BASIN_RADIUS.
	 */
	private static final int BASIN_X = 88;
	private static final int BASIN_Y = 49;
	private static final int BASIN_RADIUS = 30;
	/**
	 * Indexed by modifier index 0..2, the same order the tooltip names them; blendRgb masks off
	 * the alpha byte and the glyph code supplies its own.
	 */
	private static final int[] PROPERTY_COLORS = {0xffe84848, 0xff5555ff, 0xff55ef55};
	/**
	 * Chances seen on the previous glyph frame, used only to detect an increase.
	 */
	private final int[] lastChances = new int[3];
	/**
	 * Set when a basin click was handled here, so the paired release is consumed instead of
	 * reaching the superclass.
	 */
	private boolean basinClickPendingRelease;
	private long lastAdditionTime;

	public InkMixerScreen(InkMixerMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 176, 181);
		inventoryLabelY = 87;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		int left = (width - imageWidth) / 2;
		int top = (height - imageHeight) / 2;
		// Basin art is drawn first and the full frame last at the end, so the frame is layered
		// over the basin area and the glyph.
		graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left + 54, top + 16, 179, 16, 66, 65, 256, 256);
		if (menu.inkRemaining() > 0) {
			graphics.fill(left + 54, top + 16, left + 120, top + 81, 0xff101014);
			renderPropertyGlyph(graphics);
		}
		graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, top, 0, 0, imageWidth, imageHeight, 256, 256);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff404040, false);
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		super.extractTooltip(graphics, mouseX, mouseY);
		if (!overBasin(mouseX, mouseY)) return;
		List<Component> lines = new ArrayList<>();
		// The second argument is the fixed capacity shown in the tooltip.
		lines.add(Component.translatable("screen.rivencraft.ink_mixer.ink", menu.inkRemaining(), 16));
		lines.add(Component.translatable("screen.rivencraft.ink_mixer.additive_hint"));
		for (int index = 0; index < 3; index++) {
			int chance = menu.modifierChancePermille(index);
			if (chance > 0) {
				Component name = switch (index) {
					case 0 -> Component.translatable("item.rivencraft.link_property.disarm");
					case 1 -> Component.translatable("item.rivencraft.link_property.maintain_momentum");
					default -> Component.translatable("item.rivencraft.link_property.intra_linking");
				};
				// Chance is in permille, so dividing by 10.0 gives a percent, e.g. 375 shows as
				// 37.5.
				lines.add(Component.translatable("screen.rivencraft.ink_mixer.chance", name, chance / 10.0));
			}
		}
		graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY, ItemStack.EMPTY, null);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A left or right click over the basin while holding a stack sends a pickup click on
		// slot 3, with button data 0 for left and 1 for right.
		if ((event.button() == 0 || event.button() == 1) && overBasin(event.x(), event.y()) && !menu.getCarried().isEmpty()) {
			minecraft.gameMode.handleContainerInput(menu.containerId, 3, event.button(), ContainerInput.PICKUP, minecraft.player);
			// The assignment yields true, so the click is reported as handled.
			return basinClickPendingRelease = true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (basinClickPendingRelease) { basinClickPendingRelease = false; return true; }
		return super.mouseReleased(event);
	}

	private boolean overBasin(double mouseX, double mouseY) {
		double x = mouseX - leftPos - BASIN_X, y = mouseY - topPos - BASIN_Y;
		// Strict comparison, so a point exactly 30 px from the centre counts as outside.
		return x * x + y * y < (double) BASIN_RADIUS * BASIN_RADIUS;
	}

	private void renderPropertyGlyph(GuiGraphicsExtractor graphics) {
		long now = System.currentTimeMillis();
		int[] active = new int[3];
		int count = 0, strongest = 0;
		for (int index = 0; index < lastChances.length; index++) {
			int chance = menu.modifierChancePermille(index);
			if (chance > lastChances[index]) lastAdditionTime = now;
			lastChances[index] = chance;
			if (chance > 0) { active[count++] = index; strongest = Math.max(strongest, chance); }
		}
		// Resetting to 0 means the next time a modifier appears the pulse starts from a rise, and
		// until then now - 0 keeps pulse at 0.
		if (count == 0) { lastAdditionTime = 0L; return; }

		// The colour pair advances every 1.8 s; with active = {0, 2} and cycle 5.3, first =
		// active[1] = 2 and second = active[0] = 0.
		double cycle = now / 1800.0;
		int first = active[(int) cycle % count], second = active[((int) cycle + 1) % count];
		// Cosine easing: blend is 0 at the start of a cycle, 0.5 halfway and nears 1 at the end.
		double blend = (1.0 - Math.cos((cycle % 1.0) * Math.PI)) / 2.0;
		int rgb = blendRgb(PROPERTY_COLORS[first], PROPERTY_COLORS[second], blend);
		// Pulse is 1 at an addition and falls linearly to 0 after 700 ms.
		double pulse = Math.max(0.0, 1.0 - (now - lastAdditionTime) / 700.0);
		// E.g. strongest 500 with no pulse gives 70 + 70 = 140; strongest 1000 at full pulse gives
		// 255, and the clamp bounds any value to a valid alpha.
		int alpha = Math.clamp((int) (70.0 + strongest * 0.14 + pulse * 45.0), 0, 255);
		int color = alpha << 24 | rgb;
		int centerX = leftPos + BASIN_X, centerY = topPos + BASIN_Y;
		double turn = now / 1200.0;
		// Four spokes 90 degrees apart, 31 points each, curving 0.9 rad while the radius grows
		// from 3 to 18 (21 at full pulse).
		for (int spoke = 0; spoke < 4; spoke++) for (int step = 0; step <= 30; step++) {
			double progress = step / 30.0;
			double angle = turn + spoke * Math.PI / 2.0 + progress * 0.9;
			double radius = 3.0 + progress * (15.0 + pulse * 3.0);
			plot(graphics, centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius, color);
		}
		// 96 points spaced pi/48 form one full ring at radius 19; at 990 permille or more, every
		// other step also plots a second ring at radius 23.
		for (int step = 0; step < 96; step++) {
			double angle = step * Math.PI / 48.0 + turn * 0.3;
			plot(graphics, centerX + Math.cos(angle) * 19.0, centerY + Math.sin(angle) * 19.0, color);
			if (strongest >= 990 && step % 2 == 0) plot(graphics, centerX + Math.cos(angle) * 23.0, centerY + Math.sin(angle) * 23.0, color);
		}
	}

	private static int blendRgb(int first, int second, double amount) {
		int red = (int) (((first >> 16) & 255) * (1.0 - amount) + ((second >> 16) & 255) * amount);
		int green = (int) (((first >> 8) & 255) * (1.0 - amount) + ((second >> 8) & 255) * amount);
		int blue = (int) ((first & 255) * (1.0 - amount) + (second & 255) * amount);
		// The result has no alpha; callers OR it in.
		return red << 16 | green << 8 | blue;
	}

	private static void plot(GuiGraphicsExtractor graphics, double x, double y, int color) {
		int pixelX = (int) Math.round(x), pixelY = (int) Math.round(y);
		graphics.fill(pixelX, pixelY, pixelX + 1, pixelY + 1, color);
	}
}
