package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's AbstractWidget: a labelled box that can be inactive and have a tooltip. */
public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true;
    private Component message;
    private Tooltip tooltip;

    /**
     * Takes only the label; the game's widget constructor also takes position and size.
     */
    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component value) {
        message = value;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip value) {
        tooltip = value;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(message.getString());
    }
}
