package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList.WorldListEntry;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Client start of the game stand-in: runs the client on a saves folder, reads commands from
 * standard input and prints the current screen after each.
 */
public final class Main {
    private final Minecraft minecraft;

    public Main(Path saves) {
        minecraft = new Minecraft(saves);
    }

    /**
     * Takes the saves folder as its only argument and then reads commands from standard input; the
     * game's Main instead parses named options and opens the game window.
     */
    public static void main(String[] args) throws Exception {
        Main client = new Main(Path.of(args[0]));
        System.out.print(client.render(null, 0, 0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            System.out.println("> " + line);
            try {
                System.out.print(client.run(line));
            } catch (RuntimeException ex) {
                System.out.println("error: " + ex.getMessage());
            }
        }
        System.exit(0);
    }

    /** Runs one command, the client's queued work, and returns the screen as printed. */
    public String run(String line) {
        String[] words = line.trim().split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.gui.screen();
        String hovered = null;
        int mouseX = 0;
        int mouseY = 0;
        switch (words[0]) {
            case "play" -> new WorldOpenFlows(minecraft, minecraft.getLevelSource())
                    .openWorld(argument, () -> minecraft.gui.setScreen(new SelectWorldScreen()));
            case "delete" -> row(argument).deleteWorld();
            case "pause" -> minecraft.gui.setScreen(minecraft.getSingleplayerServer() == null ? screen : new PauseScreen(true));
            case "publish" -> minecraft.publish(Integer.parseInt(argument));
            case "type" -> ((EditBox) screen.getFocused()).insertText(argument);
            case "click" -> {
                // Clicking a button presses it; clicking a field focuses it.
                AbstractWidget widget = screen.children().stream().map(AbstractWidget.class::cast)
                        .filter(child -> child.getMessage().getString().equals(argument)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("nothing labelled " + argument));
                if (widget instanceof Button button) {
                    button.onPress();
                } else {
                    screen.setFocused(widget);
                }
            }
            case "hover" -> {
                String[] at = argument.split(" ");
                WorldListEntry row = row(at[0]);
                hovered = at[0];
                mouseX = row.getContentX() + Integer.parseInt(at[1]);
                mouseY = row.getContentY() + Integer.parseInt(at[2]);
            }
            default -> {
                return "unknown command: " + line + "\n";
            }
        }
        minecraft.runTasks();
        return render(hovered, mouseX, mouseY);
    }

    private WorldListEntry row(String id) {
        return ((SelectWorldScreen) minecraft.gui.screen()).list.entries.stream()
                .filter(entry -> entry.summary().getLevelId().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no world " + id));
    }

    /** The current screen: title, texts, widgets, and the world list's rows. */
    public String render(String hovered, int mouseX, int mouseY) {
        StringBuilder out = new StringBuilder();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.append("[playing ").append(minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).getFileName()).append("]\n");
            minecraft.gui.chat.forEach(message -> out.append("  chat: ").append(message.getString()).append('\n'));
            minecraft.gui.chat.clear();
            return out.toString();
        }
        out.append("== ").append(screen.getTitle().getString()).append(" ==\n");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, mouseX, mouseY, 0);
        graphics.texts.forEach(text -> out.append("  ").append(text).append('\n'));
        for (Object child : screen.children()) {
            AbstractWidget widget = (AbstractWidget) child;
            GuiGraphicsExtractor label = new GuiGraphicsExtractor();
            widget.extractRenderState(label, mouseX, mouseY, 0);
            out.append("  [").append(String.join(" ", label.texts)).append(']')
                    .append(child == screen.getFocused() ? " (focused)" : "")
                    .append(widget.active ? "" : " (inactive)")
                    .append(widget.getTooltip() == null ? "" : " tooltip: " + widget.getTooltip().message().getString())
                    .append('\n');
        }
        if (screen instanceof SelectWorldScreen worlds) {
            for (WorldListEntry row : worlds.list.entries) {
                GuiGraphicsExtractor drawn = new GuiGraphicsExtractor();
                boolean over = row.summary().getLevelId().equals(hovered);
                row.extractContent(drawn, over ? mouseX : -1, over ? mouseY : -1, over, 0);
                out.append("  row ").append(String.join(" | ", drawn.texts))
                        .append(" | colours ").append(drawn.fills.stream().map(fill -> String.format("%08X", fill[4]))
                                .distinct().collect(Collectors.joining(" ")))
                        .append(" | narration: ").append(row.getNarration().getString()).append('\n');
                if (row.infoText().getTooltip() != null) {
                    out.append("    info tooltip: ").append(row.infoText().getTooltip().message().getString()).append('\n');
                }
                drawn.tooltip.forEach(tip -> out.append("    tooltip: ").append(tip.text()).append('\n'));
            }
        }
        return out.toString();
    }
}
