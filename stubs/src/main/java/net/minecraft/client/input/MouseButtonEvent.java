// Stand-in for Minecraft's MouseButtonEvent: a mouse click at gui coordinates. Buttons are numbered as the mod
// reads them: 1 = left, 2 = middle, 3 = right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public static final int LEFT = 1, MIDDLE = 2, RIGHT = 3;

    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }
    /** The container-click button a menu gets: 0 = left, 1 = right, 2 = middle. */
    public int menuButton() { return button == RIGHT ? 1 : button == MIDDLE ? 2 : 0; }
}
