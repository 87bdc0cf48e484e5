// Stand-in for Minecraft's Gui: owns the open screen; opening one initialises it at the window's gui size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
    public void tick() { if (screen != null) screen.tick(); }
}
