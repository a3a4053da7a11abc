package net.minecraft.world.level.storage;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's LevelSummary: a world's folder name and its info line. */
public record LevelSummary(String getLevelId) {
    public Component getInfo() {
        return Component.literal("Survival Mode");
    }
}
