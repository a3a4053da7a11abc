package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

/** Stand-in for the game's world list: one row per world of the saves folder, 36 px apart. */
public class WorldSelectionList {
    public final List<WorldListEntry> entries = new ArrayList<>();

    public WorldSelectionList(Minecraft minecraft) {
        // Reads the saves folder once, at construction; the game's list loads its worlds in the
        // background.
        for (LevelSummary summary : minecraft.getLevelSource().findLevelCandidates()) {
            entries.add(new WorldListEntry(this, minecraft, summary, 32 + 36 * entries.size()));
        }
    }

    public int getRowWidth() {
        return 270;
    }

    public static final class WorldListEntry {
        private final WorldSelectionList list;
        private final Minecraft minecraft;
        private final LevelSummary summary;
        private final StringWidget infoText;
        private final int top;

        WorldListEntry(WorldSelectionList list, Minecraft minecraft, LevelSummary summary, int top) {
            this.list = list;
            this.minecraft = minecraft;
            this.summary = summary;
            this.infoText = new StringWidget(summary.getInfo());
            this.top = top;
        }

        public LevelSummary summary() {
            return summary;
        }

        public StringWidget infoText() {
            return infoText;
        }

        public int getContentX() {
            // Centres on a fixed width of 320, not the list's real width, so with 270 the offset
            // is always (320 - 270) / 2 = 25.
            return (320 - list.getRowWidth()) / 2;
        }

        public int getContentY() {
            return top;
        }

        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            graphics.text(summary.getLevelId());
            infoText.extractRenderState(graphics, mouseX, mouseY, delta);
        }

        public Component getNarration() {
            return Component.literal(summary.getLevelId());
        }

        /** Deletes the world folder without asking, then shows the list again. */
        public void deleteWorld() {
            try (Stream<Path> files = Files.walk(minecraft.getLevelSource().getLevelPath(summary.getLevelId()))) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            minecraft.gui.setScreen(new SelectWorldScreen());
        }
    }
}
