// Stand-in for Minecraft's KeyEvent: a key press with GLFW key code, scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int KEY_BACKSPACE = 259;
    public boolean isEscape() { return key == 256; }
    public boolean isLeft() { return key == 263; }
    public boolean isRight() { return key == 262; }
    public boolean isConfirmation() { return key == 257 || key == 335; }
    public boolean isSelection() { return key == 257 || key == 335 || key == 32; }
}
