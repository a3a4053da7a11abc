package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's renderer: records what is drawn so the client start can print it. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();
    public List<FormattedCharSequence> tooltip = List.of();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        // Only records the string; the game draws it centred using the font, position and colour.
        text(text.getString());
    }

    public void text(String text) {
        if (!text.isEmpty()) {
            texts.add(text);
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[] {x1, y1, x2, y2, color});
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        tooltip = lines;
    }
}
