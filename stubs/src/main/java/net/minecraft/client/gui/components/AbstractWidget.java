// Stand-in for Minecraft's AbstractWidget: a positioned widget with message, visibility, focus and click handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable {
    protected int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public int getX() { return x; }
    public int getY() { return y; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    public boolean isActive() { return visible && active; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Checks visibility only; Minecraft's also requires active, so an inactive widget can
        // count as hovered here.
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
    public void onClick(MouseButtonEvent event, boolean doubleClick) {}
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || event.button() != MouseButtonEvent.LEFT || !isMouseOver(event.x(), event.y())) return false;
        // No click sound is played, which Minecraft plays before onClick.
        onClick(event, doubleClick);
        return true;
    }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(char c) { return false; }
}
