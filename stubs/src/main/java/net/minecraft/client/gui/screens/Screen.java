// Stand-in for Minecraft's Screen: holds widgets, inits them on open/resize and routes clicks and keys to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    /** Called by Minecraft.setScreen and on resize: clears the widgets and runs init again. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }
    public void resize(int width, int height) { init(width, height); }
    protected void init() {}
    protected void clearWidgets() { renderables.clear(); children.clear(); focused = null; }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    public List<AbstractWidget> children() { return children; }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }
    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void tick() {}
    public void removed() {}
    public void added() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.gui.setScreen(null); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                // Dragging starts here for any button, unlike the game, which starts a drag only
                // for the left button.
                dragging = true;
                return true;
            }
        }
        return false;
    }
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return dragging && focused != null && focused.mouseDragged(event, dragX, dragY);
    }
    /**
     * Scrolls always go unhandled in this stub, while the game passes a scroll to the child under
     * the cursor.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(KeyEvent event) {
        // The game's screen also uses Tab and the arrow keys to move focus between widgets; this
        // stub only handles Escape and passes other keys to the focused widget.
        if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }
    public boolean charTyped(char c) { return focused != null && focused.charTyped(c); }
}
