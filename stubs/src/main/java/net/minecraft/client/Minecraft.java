// Stand-in for Minecraft's Minecraft: the headless client singleton holding player, level, open screen and client tasks.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft implements Executor {
    private static Minecraft instance;
    { instance = this; } // before the fields below, whose parts reach for the client while it is built

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ResourceManager resourceManager;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread = Thread.currentThread();

    public Minecraft() { instance = this; }

    /**
     * Creates a client when none exists, unlike Minecraft, where this returns the one made at
     * startup.
     */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public Window getWindow() { return window; }
    /**
     * Always 1 tick and partial tick 1, where Minecraft's tracker changes every frame.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setScreenAndShow(Screen screen) { gui.setScreen(screen); }
    public Screen screen() { return gui.screen(); }

    /** The client thread is the one that last called tick (or created the client). */
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One client tick: runs queued tasks, then ticks the open screen. */
    public void tick() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        gui.tick();
    }
}
