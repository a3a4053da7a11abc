package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's pause-menu share button, which opens the world to others. */
public class FriendsButton extends Button {
    public FriendsButton(OnPress onPress) {
        super(Component.literal("Open to LAN"), onPress);
    }
}
