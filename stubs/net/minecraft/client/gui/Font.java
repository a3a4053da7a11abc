package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's font: every character is 6 px wide. */
public class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return List.of(FormattedCharSequence.forward(text.getString(), null));
    }
}
