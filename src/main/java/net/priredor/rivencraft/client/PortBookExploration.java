/*
 * While exploring, the book screen is closed, and the single static instance current is what the
 * tick, render and input handlers act on. attach adds an eye button to the owner screen; pressing
 * it records the player's position, level and GUI size, makes this instance current and closes the
 * screen. After that, every tick releases all keys and pins the player in place, the owner screen
 * is redrawn over the HUD after each GUI render, and mouse buttons are swallowed. A right-click
 * press returns to the book, while any open screen, a level change or a missing player ends it.
 */
package net.priredor.rivencraft.client;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Closes the book screen to look around the destination while keeping the player in place and drawing the book over the HUD. */
@EventBusSubscriber(modid = "rivencraft", value = Dist.CLIENT)
public final class PortBookExploration {
    /**
     * The instance currently exploring, or null; only the static event handlers read it.
     */
    private static PortBookExploration current;
    private final PortLegacyLinkPanel panel;
    private Screen owner;
    private Button eye;
    private Vec3 sourcePosition;
    private ClientLevel sourceLevel;
    private int guiWidth, guiHeight;
    private boolean active;

    PortBookExploration(PortLegacyLinkPanel panel) { this.panel = panel; }

    /**
     * On a stand the button is disabled and its action returns at once; it sits at (229, 145) from
     * the screen origin.
     */
    void attach(Screen screen, Consumer<Button> add, int left, int top, boolean stand) {
        this.owner = screen;
        this.eye = Button.builder(Component.literal("\uD83D\uDC41"), button -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (stand || !this.panel.canExplore() || minecraft.player == null) return;
            this.sourcePosition = minecraft.player.position();
            this.sourceLevel = minecraft.level;
            this.guiWidth = minecraft.getWindow().getGuiScaledWidth();
            this.guiHeight = minecraft.getWindow().getGuiScaledHeight();
            this.active = true;
            current = this;
            this.eye.visible = false;
            this.panel.exploring(true);
            // Keys still held from the book screen are released so they do not carry on acting in
            // the world.
            KeyMapping.releaseAll();
            minecraft.gui.setScreen(null);
        }).bounds(left + 229, top + 145, 20, 20).build();
        this.eye.active = !stand;
        this.eye.setTooltip(Tooltip.create(Component.literal("Look around destination (right-click to return)")));
        add.accept(this.eye);
    }

    /**
     * The eye shows only on the front page, while not exploring and while the panel allows
     * exploring.
     */
    void tick(boolean frontPage) { if (this.eye != null) this.eye.visible = !this.active && frontPage && this.panel.canExplore(); }
    boolean active() { return this.active; }

    /**
     * Neither reopens the screen nor closes the panel; the callers do that themselves.
     */
    void stop() {
        this.active = false;
        if (current == this) current = null;
        this.sourcePosition = null;
        this.sourceLevel = null;
        this.panel.exploring(false);
    }

    @SubscribeEvent public static void beforeTick(ClientTickEvent.Pre event) { if (current != null) KeyMapping.releaseAll(); }
    @SubscribeEvent public static void afterTick(ClientTickEvent.Post event) {
        PortBookExploration overlay = current;
        if (overlay == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen ends exploring, which is why mouseButton calls stop() before reopening
        // the owner.
        if (minecraft.player == null || minecraft.level != overlay.sourceLevel || minecraft.gui.screen() != null) {
            overlay.stop();
            overlay.panel.close();
            return;
        }
        // Holds the player at the recorded spot with no velocity for as long as exploring lasts.
        minecraft.player.setPos(overlay.sourcePosition);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
        overlay.panel.tick();
    }

    @SubscribeEvent public static void drawBook(RenderGuiEvent.Post event) {
        PortBookExploration overlay = current;
        Minecraft minecraft = Minecraft.getInstance();
        if (overlay == null || minecraft.gui.screen() != null) return;
        int width = minecraft.getWindow().getGuiScaledWidth(), height = minecraft.getWindow().getGuiScaledHeight();
        // When the GUI scale or window size changes, the owner screen is resized so its layout
        // follows, and the eye is hidden.
        if (width != overlay.guiWidth || height != overlay.guiHeight) {
            overlay.guiWidth = width; overlay.guiHeight = height;
            overlay.owner.resize(width, height);
            overlay.eye.visible = false;
        }
        // Mouse coordinates of -1 make sure nothing on the book counts as hovered.
        overlay.owner.extractRenderState(event.getGuiGraphics(), -1, -1, event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    @SubscribeEvent public static void mouseButton(InputEvent.MouseButton.Pre event) {
        PortBookExploration overlay = current;
        if (overlay == null || Minecraft.getInstance().gui.screen() != null) return;
        event.setCanceled(true);
        // A press (action 1) of button 1 returns to the book. stop() runs before setScreen,
        // otherwise afterTick would see the open screen and close the panel.
        if (event.getButton() == 1 && event.getAction() == 1) {
            overlay.stop();
            KeyMapping.releaseAll();
            Minecraft.getInstance().gui.setScreen(overlay.owner);
        }
    }
}
