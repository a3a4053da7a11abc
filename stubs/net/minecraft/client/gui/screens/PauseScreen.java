package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's pause menu: back to the game, the share button, and quit to the world list. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).build());
        // The share button publishes on a free port.
        addRenderableWidget(new FriendsButton(b -> minecraft.publish(0)));
        addRenderableWidget(Button.builder(Component.literal("Save and Quit to Title"), b -> minecraft.disconnect()).build());
    }
}
