package net.minecraft.client.gui.components.events;

/** Stand-in for the game's GuiEventListener: anything on a screen that takes input. */
public interface GuiEventListener {
}
