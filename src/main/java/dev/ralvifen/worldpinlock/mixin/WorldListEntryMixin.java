/*
 * Adds PIN protection to entries of the world selection list. Deleting a world that has a stored
 * PIN is diverted through a PIN screen. Each entry also shows a lock badge, an info-line suffix
 * and narration text. All three come from two cached flags that the render hook refreshes at most
 * once a second, so the badge and narration show the state from the last refresh.
 */
package dev.ralvifen.worldpinlock.mixin;

import dev.ralvifen.worldpinlock.AttemptLimiter;
import dev.ralvifen.worldpinlock.PinStore;
import dev.ralvifen.worldpinlock.client.PinScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.Style;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldSelectionList.WorldListEntry.class)
public abstract class WorldListEntryMixin {
	private static final int GREEN = 0xFF45D267;
	private static final int RED = 0xFFE34B4B;
	private static final int AMBER = 0xFFFFB52E;
	private static final int SHADOW = 0xD0000000;

	@Shadow @Final private WorldSelectionList list;
	@Shadow @Final private Minecraft minecraft;
	@Shadow @Final private LevelSummary summary;
	@Shadow @Final private StringWidget infoText;
	@Shadow public abstract void deleteWorld();

	@Unique private boolean wpl$protected;
	@Unique private boolean wpl$blocked;
	/**
	 * Wall-clock millis before which wpl$refreshState skips re-reading; it starts at 0, so the
	 * first render reads the state.
	 */
	@Unique private long wpl$nextRefresh;
	// Set once the PIN was entered so the re-invoked deleteWorld passes through
	@Unique private boolean wpl$deleteAuthorized;

	@Inject(method = "deleteWorld", at = @At("HEAD"), cancellable = true)
	private void wpl$protectDeletion(CallbackInfo ci) {
		if (wpl$deleteAuthorized) {
			// Cleared before passing through, so the authorization covers one deletion and the
			// next delete asks for the PIN again.
			wpl$deleteAuthorized = false;
			return;
		}
		Path world = minecraft.getLevelSource().getLevelPath(summary.getLevelId());
		// Captured before the PIN screen replaces it, so both the cancel and error paths can
		// return to this screen.
		Screen parent = minecraft.gui.screen();
		try {
			// A world with no stored PIN falls through to the normal deletion.
			if (PinStore.read(world).isEmpty()) return;
			ci.cancel();
			minecraft.gui.setScreen(PinScreen.authenticateDelete(parent, world,
					() -> {
						wpl$deleteAuthorized = true;
						deleteWorld();
					},
					() -> minecraft.gui.setScreen(parent)));
		} catch (Exception e) {
			// If reading the PIN fails, the deletion is cancelled and an alert is shown instead of
			// deleting unchecked.
			ci.cancel();
			minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(parent),
					Component.translatable("wpl.delete.title"), Component.translatable("wpl.error")));
		}
	}

	@Inject(method = "extractContent", at = @At("HEAD"))
	private void wpl$refreshState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo ci) {
		long now = System.currentTimeMillis();
		// Re-read the lock state at most once per second
		if (now < wpl$nextRefresh) return;
		// For example, a render at 5000 sets 6000, and renders at 5001 to 5999 return early with
		// the cached flags.
		wpl$nextRefresh = now + 1000L;
		try {
			Path world = minecraft.getLevelSource().getLevelPath(summary.getLevelId());
			wpl$protected = PinStore.read(world).isPresent();
			// Blocked is only checked for protected worlds, against the attempt limiter's lock at
			// the current time.
			wpl$blocked = wpl$protected && AttemptLimiter.status(world, now).locked(now);
		} catch (Exception e) {
			// A failed read marks the entry both protected and blocked, so it shows the amber
			// badge.
			wpl$protected = true;
			wpl$blocked = true;
		}
		// Rebuilt from the summary on each refresh, so the suffix is not appended again on later
		// refreshes.
		Component info = summary.getInfo();
		if (wpl$protected) {
			info = ComponentUtils.mergeStyles(
					info.copy().append(Component.literal(", ")).append(Component.translatable("wpl.worldList.pinLocked")),
					Style.EMPTY.withColor(0xFF808080));
		} else {
			info = ComponentUtils.mergeStyles(info, Style.EMPTY.withColor(0xFF808080));
		}
		infoText.setMessage(info);
		// A tooltip is attached only when the merged text is wider than the row minus 37 px; null
		// clears a tooltip from an earlier, longer text.
		int maxTextWidth = list.getRowWidth() - 37;
		infoText.setTooltip(minecraft.font.width(info) > maxTextWidth ? Tooltip.create(info) : null);
	}

	@Inject(method = "extractContent", at = @At("RETURN"))
	private void wpl$drawBadge(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo ci) {
		WorldSelectionList.WorldListEntry entry = (WorldSelectionList.WorldListEntry)(Object)this;
		// The 13x13 badge sits 19 px right and down from the content origin.
		int x = entry.getContentX() + 19;
		int y = entry.getContentY() + 19;
		graphics.fill(x, y, x + 13, y + 13, SHADOW);
		if (wpl$blocked) drawLocked(graphics, x, y, AMBER, true);
		else if (wpl$protected) drawLocked(graphics, x, y, RED, false);
		else drawUnlocked(graphics, x, y);
		// The half-open hover test matches the badge fill from x to x+13.
		if (mouseX >= x && mouseX < x + 13 && mouseY >= y && mouseY < y + 13) {
			String key = wpl$blocked ? "wpl.worldList.blocked"
					: wpl$protected ? "wpl.worldList.locked" : "wpl.worldList.unlocked";
			graphics.setTooltipForNextFrame(minecraft.font.split(Component.translatable(key), 180), mouseX, mouseY);
		}
	}

	@Inject(method = "getNarration", at = @At("RETURN"), cancellable = true)
	private void wpl$addNarration(CallbackInfoReturnable<Component> cir) {
		String key = wpl$blocked ? "wpl.worldList.blocked"
				: wpl$protected ? "wpl.worldList.locked" : "wpl.worldList.unlocked";
		// Appends the same state text as the badge tooltip to the narration the target method
		// returned.
		cir.setReturnValue(CommonComponents.joinForNarration(cir.getReturnValue(), Component.translatable(key)));
	}

	@Unique
	private static void drawLocked(GuiGraphicsExtractor graphics, int x, int y, int color, boolean clock) {
		graphics.fill(x + 3, y + 2, x + 5, y + 7, color);
		graphics.fill(x + 8, y + 2, x + 10, y + 7, color);
		graphics.fill(x + 5, y + 1, x + 8, y + 3, color);
		graphics.fill(x + 2, y + 6, x + 11, y + 12, color);
		graphics.fill(x + 6, y + 8, x + 7, y + 11, 0xFF202020);
		if (clock) {
			graphics.fill(x + 8, y + 8, x + 12, y + 12, 0xFFF4F4F4);
			graphics.fill(x + 9, y + 9, x + 10, y + 11, 0xFF4A3510);
			graphics.fill(x + 10, y + 10, x + 11, y + 11, 0xFF4A3510);
		}
	}

	@Unique
	private static void drawUnlocked(GuiGraphicsExtractor graphics, int x, int y) {
		graphics.fill(x + 3, y + 2, x + 5, y + 7, GREEN);
		graphics.fill(x + 4, y + 1, x + 9, y + 3, GREEN);
		graphics.fill(x + 8, y + 2, x + 10, y + 5, GREEN);
		graphics.fill(x + 2, y + 6, x + 11, y + 12, GREEN);
		graphics.fill(x + 6, y + 8, x + 7, y + 11, 0xFF163B20);
	}
}
