package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** Stand-in for the game's key event: a GLFW key code and its modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasControlDownWithQuirk() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
