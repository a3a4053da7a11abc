package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for the game's FormattedCharSequence: text ready to be drawn. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
