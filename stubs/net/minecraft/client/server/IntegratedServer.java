package net.minecraft.client.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's single-player server; publishing opens it on a port of the address setting. */
public class IntegratedServer extends MinecraftServer {
    private boolean published;

    public IntegratedServer(Path world) {
        super(world);
    }

    @Override
    public void initServer() throws IOException {
    }

    public boolean publishServer(MultiplayerScope scope, int port) {
        try {
            getConnection().startTcpServerListener(getLocalIp(), port);
            published = true;
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public boolean isPublished() {
        return published;
    }
}
