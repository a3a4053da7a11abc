package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's StringWidget: a line of text. */
public class StringWidget extends AbstractWidget {
    public StringWidget(Component message) {
        super(message);
    }
}
