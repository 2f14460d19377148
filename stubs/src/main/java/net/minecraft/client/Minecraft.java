// Stand-in for Minecraft's Minecraft: the client — player, level, options, window, font, GUI, input handlers and services.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.FolderResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * The one client, made by the host: the latest made is {@link #getInstance()}. Tasks given to {@link #execute} run at
 * the start of the next {@link #tick()}.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public GameRenderer gameRenderer = new GameRenderer();

    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ModelManager modelManager = new ModelManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private @Nullable ClientPacketListener connection;
    private ResourceManager resourceManager = new FolderResourceManager("assets", List.of());
    private TextureManager textureManager = new TextureManager();
    private ItemModelResolver itemModelResolver = new ItemModelResolver();
    private EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private boolean enforceUnicode;

    public Minecraft(Window window) {
        this.window = window;
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        instance = this;
    }

    /**
     * Throws when no client has been made yet, unlike the game's getInstance, which returns its
     * static field and so gives null.
     */
    public static Minecraft getInstance() {
        Minecraft minecraft = instance;
        if (minecraft == null) throw new IllegalStateException("No Minecraft made yet");
        return minecraft;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** The connection to the server, or null when not connected. */
    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public void setItemModelResolver(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public void setEntityRenderDispatcher(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    public boolean isEnforceUnicode() {
        return enforceUnicode;
    }

    public void setEnforceUnicode(boolean enforceUnicode) {
        this.enforceUnicode = enforceUnicode;
    }

    /** Whether the game is paused: a pausing screen is open. */
    public boolean isPaused() {
        // Only the open screen decides here; the game's client keeps a pause flag, set during its
        // tick, that also needs single player and a world not opened to LAN.
        Screen screen = gui.screen();
        return screen != null && screen.isPauseScreen();
    }

    /** Runs the task at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued, even on the client thread; the game's execute runs the task at once there
        // unless a task is already running.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the tasks given to {@link #execute} so far. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick: the waiting tasks, the interface, then the open screen's tick and the toasts. */
    public void tick() {
        runAllTasks();
        gui.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        gui.toastManager().update();
    }
}
