/*
 * Prompts for a world's PIN in two variants. unlock passes grantsPermit true and
 * authenticateDelete passes false, and each has its own title. Once a verified credential reaches
 * onVerified, an unlock first records a server-start permit and then onSuccess runs. Back runs
 * onCancel directly, with no permit and no success.
 */
package dev.ralvifen.worldpinlock.client;

import dev.ralvifen.worldpinlock.AccessGuard;
import dev.ralvifen.worldpinlock.PinStore;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks for a world's PIN before the world is opened or deleted, with ManagePinScreen's masked field
 * and verification.
 */
public final class PinScreen extends ManagePinScreen {
    private final Runnable onSuccess;
    private final Runnable onCancel;
    // Only an unlock grants a permit for the server start; a deletion needs none.
    private final boolean grantsPermit;

    private PinScreen(Component title, Screen parent, Path world, Runnable onSuccess, Runnable onCancel,
            boolean grantsPermit) {
        super(title, parent, world, () -> true, true);
        this.onSuccess = onSuccess;
        this.onCancel = onCancel;
        this.grantsPermit = grantsPermit;
    }

    public static Screen unlock(Screen parent, Path world, Runnable onUnlocked, Runnable onCancel) {
        return new PinScreen(Component.translatable("wpl.locked"), parent, world, onUnlocked, onCancel, true);
    }

    public static Screen authenticateDelete(Screen parent, Path world, Runnable onAuthenticated, Runnable onCancel) {
        return new PinScreen(Component.translatable("wpl.delete.title"), parent, world, onAuthenticated, onCancel, false);
    }

    @Override
    protected void init() {
        // With a 240-pixel screen height, y is 60, so the field sits at 60, Enter at 90 and Back
        // at 120.
        int y = height / 2 - 60;
        pin = field("wpl.pin", y);
        button("wpl.enter", y + 30, this::verify);
        button("gui.back", y + 60, onCancel);
        setInitialFocus(pin);
    }

    @Override
    void onVerified(PinStore.Credential credential) {
        try {
            if (grantsPermit) {
                // The permit has to exist before onSuccess runs, because for an unlock that
                // callback starts the world and ServerStartMixin consumes the permit at server
                // start.
                AccessGuard.authorize(world, credential);
            }
        } catch (IOException exception) {
            message = Component.translatable("wpl.error");
            // Returning here keeps onSuccess from running, so the screen stays open with the error
            // and no world is opened or deleted.
            return;
        }
        onSuccess.run();
    }
}
