package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Stand-in for the game client: its screens, its saves folder, its world, and work queued for its thread. */
public class Minecraft {
    private static Minecraft instance;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;

    public Minecraft(Path saves) {
        instance = this;
        levelSource = new LevelStorageSource(saves);
        // Opens the world list at once, where the real client starts on its title screen.
        gui.setScreen(new SelectWorldScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Waits for background work, then runs what it queued for this thread, until both are done. */
    public void runTasks() {
        do {
            // Unlike the game's task loop, which only drains its own queue, this also waits for
            // the common fork-join pool.
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
        } while (!ForkJoinPool.commonPool().isQuiescent() || !tasks.isEmpty());
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void enter(IntegratedServer server) {
        singleplayerServer = server;
        gui.setScreen(null);
    }

    public void publish(int port) {
        boolean published = singleplayerServer.publishServer(MinecraftServer.MultiplayerScope.LAN, port);
        gui.setScreen(null);
        gui.chat.add(Component.literal(published ? "Local game hosted on port " + singleplayerServer.getConnection().port()
                : "Unable to host local game"));
    }

    public void disconnect() {
        singleplayerServer.stopServer();
        singleplayerServer = null;
        gui.setScreen(new SelectWorldScreen());
    }
}
