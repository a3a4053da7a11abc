package net.minecraft.network.chat;

/** Stand-in for the game's CommonComponents. */
public final class CommonComponents {
    private CommonComponents() {}

    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent joined = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            joined.append(i == 0 ? parts[i] : Component.literal(". ").append(parts[i]));
        }
        return joined;
    }
}
