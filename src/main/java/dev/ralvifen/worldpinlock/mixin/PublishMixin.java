/*
 * Refuses "Open to LAN" on an integrated server whose world is protected. At the head of either
 * publishServer overload, the world root is checked with AccessGuard.blocksNetwork. If it is
 * blocked, the call is cancelled and returns false.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses "Open to LAN" for protected worlds. */
@Mixin(IntegratedServer.class)
public abstract class PublishMixin {
    // Both publishServer signatures are targeted.
    @Inject(method = {"publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;ZI)Z",
            "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;I)Z"}, at = @At("HEAD"),
            cancellable = true)
    private void wpl$denyPublish(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object lets the mixin call IntegratedServer methods on its own target
        // instance.
        if (AccessGuard.blocksNetwork(((IntegratedServer) (Object) this).getWorldPath(LevelResource.ROOT))) {
            // Setting a return value on a cancellable callback also cancels it, so the publishing
            // body never runs.
            cir.setReturnValue(false);
        }
    }
}
