// Stand-in for Minecraft's MouseButtonEvent: a mouse click at gui coordinates. Buttons are numbered as GLFW numbers
// them: 0 = left, 1 = right, 2 = middle, which is also the button a container click sends.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public static final int LEFT = 0;

    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }
}
