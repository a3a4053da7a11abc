/*
 * Hooks the anonymous channel initializer inside ServerConnectionListener, which Netty calls for
 * each accepted connection. When the server's world is protected, the channel is closed and the
 * vanilla initChannel body is skipped, so no pipeline is built for it.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;

import io.netty.channel.Channel;

import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Closes incoming remote channels while the server hosts a protected world. */
@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1")
public abstract class RemoteChannelMixin {
    /**
     * This is the synthetic outer-instance field of the anonymous class; it reaches the listener
     * and, through it, the server.
     */
    @Shadow @Final private ServerConnectionListener this$0;

    @Inject(method = "initChannel(Lio/netty/channel/Channel;)V", at = @At("HEAD"), cancellable = true)
    private void wpl$denyRemote(Channel channel, CallbackInfo ci) {
        // The check runs for every new connection, so it reflects the world's state at the moment
        // of connecting.
        if (AccessGuard.blocksNetwork(this$0.getServer().getWorldPath(LevelResource.ROOT))) {
            // Closing before cancelling matters: cancelling alone would leave the accepted socket
            // open with no handlers.
            channel.close();
            ci.cancel();
        }
    }
}
