// Stand-in for Minecraft's EditBox: a text field holding a value with a max length, editable flag and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true, bordered = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private final Font font;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Unchanged text skips the responder here, whereas Minecraft's setValue calls it every
        // time.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }
    /** Types text at the end of the value (the host's stand-in for keyboard input). */
    public void insertText(String text) { if (editable) setValue(value + text); }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused() || !editable) return false;
        if (event.key() == KeyEvent.KEY_BACKSPACE && !value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }
    @Override public boolean charTyped(char c) {
        // Only control characters below 32 are refused; Minecraft also refuses § and DEL.
        if (!isActive() || !isFocused() || !editable || c < 32) return false;
        insertText(String.valueOf(c));
        return true;
    }
}
