package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Stand-in for the game's EditBox: holds typed text, drawn through its formatters, or its hint. */
public class EditBox extends AbstractWidget {
    public interface TextFormatter {
        FormattedCharSequence format(String value, int offset);
    }

    private final List<TextFormatter> formatters = new ArrayList<>();
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(message);
    }

    /**
     * Appends at the end and cuts to maxLength; the game's EditBox inserts at the cursor instead.
     */
    public void insertText(String text) {
        value = (value + text).substring(0, Math.min(maxLength, value.length() + text.length()));
    }

    /**
     * Ignores every key; the game's EditBox handles its editing keys here.
     */
    public boolean keyPressed(KeyEvent input) {
        return false;
    }

    protected MutableComponent createNarrationMessage() {
        return Component.translatable("narration.edit_box", value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text;
    }

    public void setMaxLength(int length) {
        maxLength = length;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    public void setHint(Component text) {
        hint = text;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        String shown = value;
        for (TextFormatter formatter : formatters) {
            shown = formatter.format(shown, 0).text();
        }
        graphics.text(hint.getString() + ": " + shown);
    }
}
