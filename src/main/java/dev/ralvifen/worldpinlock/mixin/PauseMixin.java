/*
 * Changes the pause menu of an integrated server after vanilla init has built its widgets. When
 * the full menu is shown, it adds a centred button that opens ManagePinScreen for the current
 * world folder. That button is disabled, with a tooltip, while the world is open to LAN.
 * Separately, if AccessGuard reports the world as network-blocked, the existing FriendsButton is
 * found among the screen's children and disabled with a local-only tooltip.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;
import dev.ralvifen.worldpinlock.client.ManagePinScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a PIN management button and disables the share button for protected worlds. */
@Mixin(PauseScreen.class)
public abstract class PauseMixin extends Screen {
    /**
     * Mixin classes are never constructed; this constructor only satisfies the Screen superclass
     * so its fields and methods can be used.
     */
    protected PauseMixin(Component title) { super(title); }

    /**
     * Injecting at RETURN guarantees the vanilla buttons already exist, which the FriendsButton
     * search below relies on.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void wpl$disableSharing(CallbackInfo ci) {
        // This is null when connected to a remote server, and then neither change applies.
        IntegratedServer server = this.minecraft.getSingleplayerServer();
        if (server != null && ((PauseScreen) (Object) this).showsPauseMenu()) {
            // The supplier given to ManagePinScreen turns false once the client leaves this server
            // or publishes it. The bounds centre a 204-wide button: with a width of 400 it spans x
            // 98 to 302, at y 12.
            Button manage = this.addRenderableWidget(Button.builder(Component.translatable("wpl.manage.pause"),
                    b -> ManagePinScreen.open(this, server.getWorldPath(LevelResource.ROOT),
                            () -> this.minecraft.getSingleplayerServer() == server && !server.isPublished()))
                    .bounds(this.width / 2 - 102, 12, 204, 20).build());
            // Managing the PIN is unavailable while the world is shared over LAN.
            manage.active = !server.isPublished();
            // The tooltip is added only when the button is disabled, explaining why it cannot be
            // used.
            if (!manage.active) manage.setTooltip(Tooltip.create(
                    Component.translatable("wpl.manage.shared")));
        }
        // This check is independent of showsPauseMenu, so the share button is disabled whenever
        // the world is blocked.
        if (server != null && AccessGuard.blocksNetwork(server.getWorldPath(LevelResource.ROOT))) {
            for (GuiEventListener child : this.children()) {
                if (child instanceof FriendsButton friends) {
                    friends.active = false;
                    friends.setTooltip(Tooltip.create(
                            Component.translatable("wpl.localOnly")));
                }
            }
        }
    }
}
