/*
 * Draws a scrollable grid of notebook page slots above a hand-drawn player inventory, dims pages
 * that fail the search box, and turns clicks on page cells into container pickup clicks. render
 * works out how many cells to show, clamps scroll to that count, draws the visible cells clipped
 * to the surface, then draws the scrollbar and a tooltip. The mouse handlers share scroll,
 * draggingScrollbar and surfaceClickPendingRelease: a press this screen handles sets a flag, so
 * the matching release is consumed here too. Left and right arrows move the selected page by
 * sending a menu button id to the local menu and then to the server.
 */
package net.priredor.rivencraft.client.screen;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

import net.priredor.rivencraft.client.SymbolPageTextures;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.PageContent;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public final class NotebookScreen extends AbstractContainerScreen<NotebookMenu> {
	/**
	 * Surface bounds in pixels, relative to topPos and leftPos. The visible surface is 112 pixels
	 * tall, which fits about 2.7 rows of cells.
	 */
	private static final int SURFACE_TOP = 20;
	private static final int SURFACE_BOTTOM = 132;
	private static final int SURFACE_RIGHT = 156;
	private static final int PAGE_WIDTH = 30;
	private static final int PAGE_HEIGHT = 40;
	/**
	 * Each step is the cell size plus a one-pixel gap; pageAt treats that gap as no cell.
	 */
	private static final int PAGE_STEP_X = 31;
	private static final int PAGE_STEP_Y = 41;
	private static final int PAGE_COLUMNS = 5;
	private static final ResourceLocation PAGE_ATLAS = texture("gui/notebook_pages");

	private EditBox textInput;
	private boolean draggingScrollbar;
	private boolean surfaceClickPendingRelease;
	/**
	 * Index of the page slot outlined by drawPage and moved by the arrow keys, or -1 when nothing
	 * is selected.
	 */
	private int selectedSlot = -1;
	/**
	 * Vertical pixel offset of the grid, kept between 0 and maxScroll for the current cell count.
	 */
	private int scroll;

	public NotebookScreen(NotebookMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.imageWidth = 176;
		this.imageHeight = 213;
		// Puts the inventory label just above the panel, which starts at y 132.
		this.inventoryLabelY = 123;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		super.init();

		// Both buttons have empty handlers and are inactive, so they only draw.
		Button sortButton = Button.builder(Component.literal("AZ"), button -> {
		}).bounds(this.leftPos, this.topPos, 18, 18).build();
		Button allButton = Button.builder(Component.literal("ALL"), button -> {
		}).bounds(this.leftPos + 20, this.topPos, 26, 18).build();
		sortButton.active = false;
		allButton.active = false;
		this.addRenderableWidget(sortButton);
		this.addRenderableWidget(allButton);

		this.textInput = new EditBox(this.font, this.leftPos + 48, this.topPos, 128, 18,
				Component.translatable("screen.rivencraft.notebook.search"));
		this.textInput.setMaxLength(32);
		this.textInput.setHint(Component.translatable("screen.rivencraft.notebook.search"));
		// Every edit to the query resets scroll, so the filtered grid is shown from the top.
		this.textInput.setResponder(value -> this.scroll = 0);
		this.addRenderableWidget(this.textInput);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		var pageSlots = this.displayedPageSlots();
		// The cell count can shrink between frames, for example when a carried page is dropped, so
		// scroll is clamped again here.
		this.scroll = Math.min(this.scroll, this.maxScroll(pageSlots));
		graphics.enableScissor(this.leftPos, this.topPos + SURFACE_TOP, this.leftPos + SURFACE_RIGHT,
				this.topPos + SURFACE_BOTTOM);
		for (var index = 0; index < pageSlots; index++) {
			var x = this.leftPos + index % PAGE_COLUMNS * PAGE_STEP_X;
			var y = this.topPos + SURFACE_TOP + index / PAGE_COLUMNS * PAGE_STEP_Y - this.scroll;
			// Cells wholly outside the surface are skipped, and the scissor clips partly visible
			// ones. Example: with scroll 20, row 0 starts 20 pixels above the surface and is still
			// drawn, because its bottom lies inside the surface.
			if (y + PAGE_HEIGHT > this.topPos + SURFACE_TOP && y < this.topPos + SURFACE_BOTTOM) {
				this.drawPage(graphics, index, x, y);
			}
		}
		graphics.disableScissor();
		this.drawScrollbar(graphics, pageSlots);

		var hovered = this.pageAt(mouseX, mouseY);
		// The carried stack is drawn again over the surface, so it shows on top of the page cells
		// drawn after super.render.
		if (!this.menu.getCarried().isEmpty() && this.inSurface(mouseX, mouseY)) {
			graphics.renderItem(this.menu.getCarried(), mouseX - 8, mouseY - 8);
		} else if (hovered >= 0 && !this.menu.getSlot(hovered).getItem().isEmpty()) {
			var page = this.menu.getSlot(hovered).getItem();
			if (this.matchesSearch(page)) {
				graphics.renderTooltip(this.font, page, mouseX, mouseY);
			}
		} else {
			this.renderTooltip(graphics, mouseX, mouseY);
		}
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		graphics.fill(this.leftPos, this.topPos + SURFACE_TOP, this.leftPos + SURFACE_RIGHT,
				this.topPos + SURFACE_BOTTOM, 0xB0000000);
		// The panel runs from SURFACE_BOTTOM (132) down 81 pixels to the bottom of the image
		// (213).
		drawBeveledPanel(graphics, this.leftPos, this.topPos + 132, this.imageWidth, 81);

		// Three inventory rows at y 134, 152 and 170, then the hotbar row at y 192.
		for (var row = 0; row < 3; row++) {
			for (var column = 0; column < 9; column++) {
				drawSlot(graphics, 7 + column * 18, 134 + row * 18);
			}
		}
		for (var column = 0; column < 9; column++) {
			drawSlot(graphics, 7 + column * 18, 192);
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040,
				false);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (this.inScrollbar(mouseX, mouseY) && button == 0) {
			this.draggingScrollbar = true;
			this.setScrollFromMouse(mouseY, this.displayedPageSlots());
			return true;
		}

		var index = this.pageAt(mouseX, mouseY);
		if (index >= 0 && (button == 0 || button == 1)) {
			var page = this.menu.getSlot(index).getItem();
			// The click is consumed and ignored when the page is hidden by the search, or when the
			// slot is empty and the carried stack is not a page or is a link-panel page. So empty
			// cells accept only non-link-panel pages.
			if ((!page.isEmpty() && !this.matchesSearch(page)) || page.isEmpty()
					&& (!this.menu.getCarried().is(ModItems.PAGE.get())
							|| PageItem.content(this.menu.getCarried()).kind() == PageContent.Kind.LINK_PANEL)) {
				return true;
			}
			// Focus is cleared so the arrow keys reach moveSelected instead of the text box.
			this.setFocused(null);
			this.textInput.setFocused(false);
			this.selectedSlot = index;
			this.slotClicked(this.menu.getSlot(index), index, button, ClickType.PICKUP);
			this.surfaceClickPendingRelease = true;
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (this.draggingScrollbar && button == 0) {
			this.setScrollFromMouse(mouseY, this.displayedPageSlots());
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Releases of presses this screen consumed are swallowed here, so the superclass never
		// handles a release whose press it did not receive.
		if (this.draggingScrollbar || this.surfaceClickPendingRelease) {
			this.draggingScrollbar = false;
			this.surfaceClickPendingRelease = false;
			return true;
		}
		this.draggingScrollbar = false;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (this.inSurface(mouseX, mouseY) || this.inScrollbar(mouseX, mouseY)) {
			// Each wheel event moves the grid by 20 pixels whatever its size; scrolling up
			// (positive scrollY) lowers scroll.
			this.scroll = Math.clamp(this.scroll - (int) Math.signum(scrollY) * 20, 0,
					this.maxScroll(this.displayedPageSlots()));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (this.textInput.isFocused()) {
			// GLFW key 256 is Escape. Here it only unfocuses the box, and every other key goes to
			// the box and is consumed, so typing cannot close the screen.
			if (keyCode == 256) {
				this.setFocused(null);
				this.textInput.setFocused(false);
			} else {
				this.textInput.keyPressed(keyCode, scanCode, modifiers);
			}
			return true;
		}

		if (!this.textInput.isFocused() && this.selectedSlot >= 0
				&& (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)) {
			this.moveSelected(keyCode == GLFW.GLFW_KEY_RIGHT);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * While a page is carried, the full capacity is shown so any empty slot is a drop target;
	 * otherwise cells run up to the last occupied slot. Example: capacity 10 with only slot 6
	 * filled gives 7 cells, and no pages gives 0.
	 */
	private int displayedPageSlots() {
		if (this.menu.getCarried().is(ModItems.PAGE.get())) {
			return this.menu.pageCapacity();
		}
		for (var index = this.menu.pageCapacity() - 1; index >= 0; index--) {
			if (!this.menu.getSlot(index).getItem().isEmpty()) {
				return index + 1;
			}
		}
		return 0;
	}

	/**
	 * Case-insensitive substring match on the hover name; a blank query matches every page.
	 */
	private boolean matchesSearch(ItemStack page) {
		return this.textInput.getValue().isBlank() || page.getHoverName().getString().toLowerCase(Locale.ROOT)
				.contains(this.textInput.getValue().toLowerCase(Locale.ROOT));
	}

	/**
	 * Returns -1 outside the surface, on the one-pixel gaps and past the shown count. Example:
	 * with scroll 0, localX 65 and localY 50 give column 2 and row 1, so index 7, because 65 % 31
	 * = 3 < 30 and 50 % 41 = 9 < 40.
	 */
	private int pageAt(double mouseX, double mouseY) {
		if (!this.inSurface(mouseX, mouseY)) {
			return -1;
		}
		var localX = (int) mouseX - this.leftPos;
		var localY = (int) mouseY - this.topPos - SURFACE_TOP + this.scroll;
		var column = localX / PAGE_STEP_X;
		var index = localY / PAGE_STEP_Y * PAGE_COLUMNS + column;
		return column < PAGE_COLUMNS && localX % PAGE_STEP_X < PAGE_WIDTH && localY % PAGE_STEP_Y < PAGE_HEIGHT
				&& index < this.displayedPageSlots() ? index : -1;
	}

	private boolean inSurface(double mouseX, double mouseY) {
		return mouseX >= this.leftPos && mouseX < this.leftPos + SURFACE_RIGHT && mouseY >= this.topPos + SURFACE_TOP
				&& mouseY < this.topPos + SURFACE_BOTTOM;
	}

	private boolean inScrollbar(double mouseX, double mouseY) {
		return mouseX >= this.leftPos + SURFACE_RIGHT && mouseX < this.leftPos + this.imageWidth
				&& mouseY >= this.topPos + SURFACE_TOP && mouseY < this.topPos + SURFACE_BOTTOM;
	}

	/**
	 * Total row height minus the 112-pixel surface. Example: 12 pages make 3 rows, and 123 − 112 =
	 * 11; 10 or fewer pages give 0.
	 */
	private int maxScroll(int pageCount) {
		var rows = (pageCount + PAGE_COLUMNS - 1) / PAGE_COLUMNS;
		return Math.max(0, rows * PAGE_STEP_Y - (SURFACE_BOTTOM - SURFACE_TOP));
	}

	private void setScrollFromMouse(double mouseY, int pageCount) {
		var maximum = this.maxScroll(pageCount);
		// Maps a mouse position from 10 pixels below the surface top across 92 pixels onto 0..1 of
		// the scroll range.
		var fraction = (mouseY - this.topPos - SURFACE_TOP - 10.0D) / 92.0D;
		this.scroll = Math.clamp((int) (Math.clamp(fraction, 0.0D, 1.0D) * maximum), 0, maximum);
	}

	private void drawScrollbar(GuiGraphics graphics, int pageCount) {
		var x = this.leftPos + SURFACE_RIGHT;
		var y = this.topPos + SURFACE_TOP;
		var height = SURFACE_BOTTOM - SURFACE_TOP;
		graphics.fill(x, y, x + 20, y + height, 0xFF858585);
		graphics.renderOutline(x, y, 20, height, 0xFF262626);
		for (var line = y + 5; line < y + height - 4; line += 5) {
			graphics.fill(x + 4, line, x + 16, line + 1, 0xFFB7B7B7);
		}
		var maximum = this.maxScroll(pageCount);
		// The 15-pixel thumb travels 89 pixels, from 4 below the top down to 4 above the bottom of
		// the 112-pixel track.
		var thumbY = y + 4 + (maximum == 0 ? 0 : this.scroll * (height - 23) / maximum);
		graphics.fill(x + 4, thumbY, x + 16, thumbY + 15, 0xFFC9C9C9);
		graphics.renderOutline(x + 4, thumbY, 12, 15, 0xFF414141);
	}

	private void drawPage(GuiGraphics graphics, int index, int x, int y) {
		var page = this.menu.getSlot(index).getItem();
		var dimmed = page.isEmpty() || !this.matchesSearch(page);
		// The cell background is a 30×40 region of the 256×256 atlas, taken from u 156, v 0.
		graphics.blit(PAGE_ATLAS, x, y, PAGE_WIDTH, PAGE_HEIGHT, 156, 0, PAGE_WIDTH, PAGE_HEIGHT, 256, 256);

		if (!page.isEmpty()) {
			switch (PageItem.content(page).kind()) {
				case LINK_PANEL ->
					graphics.fill(x + 5, y + 6, x + PAGE_WIDTH - 5, y + 20, 0xFF000000);
				// The 128×128 symbol texture is scaled down to 28×28 inside the cell.
				case SYMBOL, UNRESOLVED_SYMBOL ->
					graphics.blit(symbolTexture(page), x + 1, y + 6, 28, 28, 0, 0, 128, 128, 128, 128);
			}
		}

		// The dimming overlay is drawn after the contents so it darkens them as well; empty slots
		// are always dimmed.
		if (dimmed) {
			graphics.fill(x, y, x + PAGE_WIDTH, y + PAGE_HEIGHT, 0xB8000000);
		}
		// Empty slots never get the selection outline, even when selectedSlot points at them.
		if (index == this.selectedSlot && !page.isEmpty()) {
			graphics.renderOutline(x, y, PAGE_WIDTH, PAGE_HEIGHT, 0xFFFFD061);
		}
	}

	static ResourceLocation symbolTexture(ItemStack page) {
		return SymbolPageTextures.forPage(page);
	}

	private static ResourceLocation texture(String path) {
		return ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/" + path + ".png");
	}

	/**
	 * Does nothing when no page is selected, the target falls outside 0..251, or the selected slot
	 * is empty. Example: moving slot 5 forward sends id 257. The selection follows only if the
	 * local menu accepts the id.
	 */
	private void moveSelected(boolean next) {
		var target = this.selectedSlot + (next ? 1 : -1);
		if (this.selectedSlot < 0 || target < 0
				|| target >= 252
				|| this.menu.getSlot(this.selectedSlot).getItem().isEmpty()) {
			return;
		}
		// Button ids 0..251 move a page back, ids 252 and up move it forward.
		var buttonId = (next ? 252 : 0) + this.selectedSlot;
		if (this.menu.clickMenuButton(this.minecraft.player, buttonId)) {
			this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
			this.selectedSlot = target;
		}
	}

	/**
	 * Fills grey, then adds a 2-pixel white edge at the top and left and a dark edge at the bottom
	 * and right, for a raised look.
	 */
	private static void drawBeveledPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.fill(x, y, x + width, y + height, 0xFFC6C6C6);
		graphics.fill(x, y, x + width, y + 2, 0xFFFFFFFF);
		graphics.fill(x, y, x + 2, y + height, 0xFFFFFFFF);
		graphics.fill(x, y + height - 2, x + width, y + height, 0xFF555555);
		graphics.fill(x + width - 2, y, x + width, y + height, 0xFF555555);
	}

	/**
	 * Coordinates are relative to leftPos and topPos. The dark top-left and white bottom-right
	 * edges, 1 pixel each, give a sunken slot.
	 */
	private void drawSlot(GuiGraphics graphics, int x, int y) {
		graphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + 18, this.topPos + y + 18, 0xFF8B8B8B);
		graphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + 18, this.topPos + y + 1, 0xFF373737);
		graphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + 1, this.topPos + y + 18, 0xFF373737);
		graphics.fill(this.leftPos + x + 17, this.topPos + y, this.leftPos + x + 18, this.topPos + y + 18, 0xFFFFFFFF);
		graphics.fill(this.leftPos + x, this.topPos + y + 17, this.leftPos + x + 18, this.topPos + y + 18, 0xFFFFFFFF);
	}
}
