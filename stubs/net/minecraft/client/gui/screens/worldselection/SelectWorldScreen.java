package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's world list screen: its list is built anew each time it opens. */
public class SelectWorldScreen extends Screen {
    public WorldSelectionList list;

    public SelectWorldScreen() {
        super(Component.literal("Select World"));
    }

    @Override
    protected void init() {
        list = new WorldSelectionList(minecraft);
    }
}
