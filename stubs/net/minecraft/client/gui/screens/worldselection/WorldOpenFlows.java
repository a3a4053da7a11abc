package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Stand-in for the game's WorldOpenFlows: starts the integrated server of a world and enters it. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Starts the server right away; the game's openWorld first checks the save and may ask for a
     * backup.
     */
    public void openWorld(String id, Runnable onCancel) {
        IntegratedServer server = new IntegratedServer(levelSource.getLevelPath(id));
        try {
            server.initServer();
        } catch (IOException ex) {
            minecraft.gui.setScreen(new AlertScreen(onCancel, Component.literal("Failed to start the world"),
                    Component.literal(ex.getMessage())));
            return;
        }
        minecraft.enter(server);
    }
}
