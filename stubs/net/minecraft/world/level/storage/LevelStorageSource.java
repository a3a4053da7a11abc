package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in for the game's LevelStorageSource: the saves folder, one world per sub-folder. */
public class LevelStorageSource {
    private final Path saves;

    public LevelStorageSource(Path saves) {
        this.saves = saves;
    }

    public Path getLevelPath(String id) {
        return saves.resolve(id);
    }

    public List<LevelSummary> findLevelCandidates() {
        try (Stream<Path> worlds = Files.list(saves)) {
            // Takes every sub-folder; the game only lists folders holding level.dat or its backup.
            return worlds.filter(Files::isDirectory).map(world -> new LevelSummary(world.getFileName().toString()))
                    .sorted((a, b) -> a.getLevelId().compareTo(b.getLevelId())).toList();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
