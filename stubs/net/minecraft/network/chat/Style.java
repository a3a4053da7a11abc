package net.minecraft.network.chat;

/** Stand-in for the game's text style; only the colour is kept. */
public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(int value) {
        return new Style(value);
    }
}
