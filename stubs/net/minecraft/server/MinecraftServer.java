package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.storage.LevelResource;

/** Stand-in for the game's server: a world folder and its network listener. */
public abstract class MinecraftServer {
    public enum MultiplayerScope { LAN }

    private final Path world;
    private final ServerConnectionListener connection = new ServerConnectionListener(this);

    protected MinecraftServer(Path world) {
        this.world = world;
    }

    /** Prepares the world; a failure stops the start. */
    public abstract void initServer() throws IOException;

    public Path getWorldPath(LevelResource resource) {
        return world.resolve(resource.id()).normalize();
    }

    /** The address to listen on: the setting server-ip, by default this machine's loopback. */
    protected InetAddress getLocalIp() throws IOException {
        return InetAddress.getByName(System.getProperty("server-ip"));
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    public void stopServer() {
        connection.stop();
    }
}
