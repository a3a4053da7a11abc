package net.minecraft.network.chat;

/** Stand-in for the game's ComponentUtils. */
public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent mergeStyles(Component component, Style style) {
        // Replaces the style; the game merges it instead.
        return component.copy().withStyle(style);
    }
}
