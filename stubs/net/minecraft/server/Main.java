package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;

/** Server start of the game stand-in: serves the world folder on the port until stopped. */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        DedicatedServer server = new DedicatedServer(Path.of(args[0]), Integer.parseInt(args[1]));
        try {
            server.initServer();
        } catch (Exception ex) {
            System.err.println("Failed to start the server: " + ex.getMessage());
            System.exit(1);
        }
        System.out.println("Serving " + args[0] + " on port " + server.getConnection().port());
    }
}
