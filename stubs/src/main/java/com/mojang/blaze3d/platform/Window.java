// Stand-in for Blaze3D's Window: a fixed-size window with gui scale 2 (no real window).
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854, height = 480, guiScale = 2;

    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
