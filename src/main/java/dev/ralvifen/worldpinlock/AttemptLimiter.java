/*
 * Persists each world's failed PIN attempts and lockout deadline in a small text file inside the
 * PIN directory. status reads the record and clears a deadline that has passed; failed builds on
 * status, counts one wrong attempt and, on the third, raises the penalty level and sets a lockout
 * that doubles per level; succeeded deletes the record. The public methods are synchronized on the
 * class so their read-modify-write steps do not interleave, and writes go through a temp file that
 * is renamed into place. A malformed record raises IOException instead of resetting the counters.
 */
package dev.ralvifen.worldpinlock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Client-local failed-attempt counters stored in the world's PIN directory. */
public final class AttemptLimiter {
    private static final String FILE = "attempts";
    private static final long FIRST_LOCK_MILLIS = 60_000;

    private AttemptLimiter() {}

    /**
     * failures stays within 0..2 and penaltyLevel within 0..62, matching the checks in read;
     * lockedUntil is epoch millis, or 0 when not locked.
     */
    public record Status(int failures, int penaltyLevel, long lockedUntil) {
        public boolean locked(long now) {
            return lockedUntil > now;
        }

        public long remainingSeconds(long now) {
            // Rounds up to whole seconds, so 1500 ms left gives (1500 + 999) / 1000 = 2; the floor
            // of 1 keeps a locked status from reporting 0.
            return locked(now) ? Math.max(1, (lockedUntil - now + 999) / 1000) : 0;
        }
    }

    public static synchronized Status status(Path world, long now) throws IOException {
        Status status = read(world);
        // An expired deadline is reset to 0 and saved, but failures and penalty are kept, so the
        // next lockout is still longer; only succeeded resets the penalty.
        if (status.lockedUntil() != 0 && !status.locked(now)) {
            status = new Status(status.failures(), status.penaltyLevel(), 0);
            write(world, status);
        }
        return status;
    }

    /** Records a completed wrong attempt. Three failures lock the world and double the next lockout. */
    public static synchronized Status failed(Path world, long now) throws IOException {
        Status current = status(world, now);
        // Wrong attempts made during a lockout are not counted and do not extend it.
        if (current.locked(now)) {
            return current;
        }

        int failures = current.failures() + 1;
        int penalty = current.penaltyLevel();
        long lockedUntil = 0;
        if (failures >= 3) {
            // Each third failure resets the count and raises the penalty, so failures never
            // reaches 3 on disk.
            failures = 0;
            penalty = Math.min(penalty + 1, 62);
            long duration;
            try {
                // Lockout lengths are 60 s at level 1, 120 s at level 2 and 240 s at level 3; the
                // shift is capped at 46, which keeps 60_000 * 2^46 inside a long.
                duration = Math.multiplyExact(FIRST_LOCK_MILLIS, 1L << Math.min(penalty - 1, 46));
            } catch (ArithmeticException ex) {
                duration = Long.MAX_VALUE;
            }
            // Cap to a persistent far-future deadline rather than overflowing.
            lockedUntil = duration == Long.MAX_VALUE || Long.MAX_VALUE - now < duration
                    ? Long.MAX_VALUE
                    : now + duration;
        }

        Status updated = new Status(failures, penalty, lockedUntil);
        write(world, updated);
        return updated;
    }

    public static synchronized void succeeded(Path world) throws IOException {
        Files.deleteIfExists(file(world));
    }

    private static Status read(Path world) throws IOException {
        Path file = file(world);
        // No record means a clean slate.
        if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            return new Status(0, 0, 0);
        }
        // Links, non-regular files and records over 128 bytes are rejected before reading.
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 128) {
            throw new IOException("Invalid PIN attempt record");
        }
        try {
            // The -1 limit keeps trailing empty fields, so an extra trailing colon changes the
            // field count and fails the check.
            String[] fields = Files.readString(file).split(":", -1);
            if (fields.length != 4 || !fields[0].equals("WPLA1")) {
                throw new IllegalArgumentException();
            }
            int failures = Integer.parseInt(fields[1]);
            int penalty = Integer.parseInt(fields[2]);
            long lockedUntil = Long.parseLong(fields[3]);
            if (failures < 0 || failures > 2 || penalty < 0 || penalty > 62 || lockedUntil < 0) {
                throw new IllegalArgumentException();
            }
            return new Status(failures, penalty, lockedUntil);
        } catch (RuntimeException ex) {
            throw new IOException("Corrupt PIN attempt record", ex);
        }
    }

    private static void write(Path world, Status status) throws IOException {
        Path dir = world.resolve(PinStore.DIRECTORY);
        // The PIN directory must already exist, so counters are only written for worlds that have
        // one.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(dir)) {
            throw new IOException("Invalid PIN marker");
        }
        // The temp file is made in the same directory so the atomic move is a plain rename on one
        // file system.
        Path temp = Files.createTempFile(dir, FILE + "-", ".tmp");
        try {
            String value = "WPLA1:" + status.failures() + ":" + status.penaltyLevel() + ":" + status.lockedUntil();
            Files.writeString(temp, value, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
            Files.move(temp, file(world), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    private static Path file(Path world) {
        return world.resolve(PinStore.DIRECTORY).resolve(FILE);
    }
}
