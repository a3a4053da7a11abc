/*
 * Stops a server from opening its TCP listener when the world it hosts is protected. At the head
 * of startTcpServerListener, the world's root folder is passed to AccessGuard.blocksNetwork. A
 * true result aborts the call with an IOException, so the port is never bound.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;

import java.io.IOException;
import java.net.InetAddress;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refuses any TCP listener from starting while the server hosts a protected world. */
@Mixin(ServerConnectionListener.class)
public abstract class ConnectionMixin {
    /**
     * The owning server, used only to find the world folder that the check inspects.
     */
    @Shadow @Final private MinecraftServer server;

    @Inject(method = "startTcpServerListener", at = @At("HEAD"))
    private void wpl$denyPort(InetAddress addr, int port, CallbackInfo ci) throws IOException {
        // Running at HEAD means no vanilla socket setup has happened yet when the check fails.
        if (AccessGuard.blocksNetwork(server.getWorldPath(LevelResource.ROOT))) {
            // IOException is the checked exception the target method declares, which is why the
            // injected handler may throw it.
            throw new IOException("World PIN Lock: protected worlds cannot accept network connections");
        }
    }
}
