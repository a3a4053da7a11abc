package net.minecraft.server.dedicated;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's dedicated server: serves one world on a port of the address setting. */
public class DedicatedServer extends MinecraftServer {
    private final int port;

    public DedicatedServer(Path world, int port) {
        super(world);
        this.port = port;
    }

    @Override
    public void initServer() throws IOException {
        getConnection().startTcpServerListener(getLocalIp(), port);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
