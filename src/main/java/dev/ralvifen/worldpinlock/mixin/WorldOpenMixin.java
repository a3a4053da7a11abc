/*
 * Gates opening a world behind its PIN. The openWorld hook cancels the open for a world with a
 * stored PIN and shows the unlock screen. On success it calls openWorld again with wpl$resuming
 * set, so the hook lets that call through.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AccessGuard;
import dev.ralvifen.worldpinlock.PinStore;
import dev.ralvifen.worldpinlock.client.PinScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenMixin {
	@Shadow @Final private Minecraft minecraft;
	@Shadow @Final private LevelStorageSource levelSource;
	@Shadow public abstract void openWorld(String id, Runnable onCancel);

	// True while re-opening the world after a successful unlock
	@Unique private boolean wpl$resuming;

	@Inject(method = "openWorld", at = @At("HEAD"), cancellable = true)
	private void wpl$authenticate(String id, Runnable onCancel, CallbackInfo ci) {
		if (wpl$resuming) return;
		AccessGuard.clear();
		Path path = levelSource.getLevelPath(id);
		try {
			// A world with no PIN opens unchanged.
			if (PinStore.read(path).isEmpty()) return;
			ci.cancel();
			minecraft.gui.setScreen(PinScreen.unlock(minecraft.gui.screen(), path, () -> {
				wpl$resuming = true;
				try {
					openWorld(id, () -> {
						// A cancelled resumed open clears the guard before running the caller's
						// cancel action.
						AccessGuard.clear();
						onCancel.run();
					});
				} finally {
					// Reset in finally, so later opens are checked again even if openWorld throws.
					wpl$resuming = false;
				}
			}, onCancel));
		} catch (Exception e) {
			ci.cancel();
			// A failed PIN read blocks the open; the alert's close action runs onCancel.
			minecraft.gui.setScreen(new AlertScreen(onCancel,
					Component.translatable("wpl.locked"), Component.translatable("wpl.error")));
		}
	}
}
