package dev.ralvifen.worldpinlock;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Tracks short-lived, one-shot local PIN permits. */
public final class AccessGuard {
    private record Grant(String credential, long expires) {
    }

    /**
     * Keyed by real path, so different spellings of the same world share one permit.
     */
    private static final Map<Path, Grant> GRANTS = new ConcurrentHashMap<>();

    private AccessGuard() {
    }

    public static Path key(Path world) throws IOException {
        return world.toRealPath();
    }

    public static void authorize(Path world, PinStore.Credential credential) throws IOException {
        // A permit lasts 300 s (300_000_000_000 ns). nanoTime is monotonic, so changing the wall
        // clock neither extends nor shortens it.
        GRANTS.put(key(world), new Grant(credential.encoded(), System.nanoTime() + 300_000_000_000L));
    }

    public static void requireAndConsume(Path world, boolean dedicatedServer) throws IOException {
        Optional<PinStore.Credential> current = PinStore.read(world);
        // Removed before any check, so every call uses up the permit, even a denied one or one for
        // an unprotected world.
        Grant grant = GRANTS.remove(key(world));
        if (current.isEmpty()) {
            return;
        }

        // Protected worlds are local-only. If authentication cannot be proven, deny.
        if (dedicatedServer || grant == null || System.nanoTime() > grant.expires
                || !grant.credential.equals(current.get().encoded())) {
            throw new IOException("World PIN Lock: authentication required; protected worlds are local-only");
        }
        // The permit is intentionally one-shot.
    }

    /** Returns whether network access must be blocked for the world. */
    public static boolean blocksNetwork(Path world) {
        // Fail closed: if the marker cannot be examined, do not expose any possibly protected world.
        try {
            return PinStore.read(world).isPresent();
        } catch (IOException | RuntimeException ex) {
            return true;
        }
    }

    public static void clear() {
        GRANTS.clear();
    }
}
