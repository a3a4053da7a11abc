/*
 * Runs at the head of initServer on both integrated and dedicated servers. It passes the world's
 * root folder, and whether the server is dedicated, to AccessGuard.requireAndConsume. An
 * IOException from there leaves initServer before any of its own code runs.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;

import java.io.IOException;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Starts a protected world only with a fresh permit from its unlock; a dedicated server never does. */
@Mixin({IntegratedServer.class, DedicatedServer.class})
public abstract class ServerStartMixin {
    @Inject(method = "initServer", at = @At("HEAD"))
    private void wpl$requirePermit(CallbackInfo ci) throws IOException {
        // The cast goes through Object because the mixin class is not itself a MinecraftServer
        // subtype when compiled.
        MinecraftServer server = (MinecraftServer) (Object) this;
        AccessGuard.requireAndConsume(server.getWorldPath(LevelResource.ROOT), server.isDedicatedServer());
    }
}
