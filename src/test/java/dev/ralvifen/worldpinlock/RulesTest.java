/*
 * Unit tests of PinStore, AttemptLimiter and AccessGuard, called directly on a temporary world
 * folder. The limiter gets explicit timestamps, so lock lengths can be checked to the millisecond.
 * The tests cover matching credentials, which record contents read accepts or refuses, which
 * changes need the current PIN, how lockouts grow and reset, and how permits are granted and used.
 */
package dev.ralvifen.worldpinlock;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the PIN record, the attempt limiter and the permits. */
class RulesTest {
    @TempDir
    Path world;

    private Path credential() {
        return world.resolve(PinStore.DIRECTORY).resolve("credential");
    }

    @Test
    void pinRecordCreatesAndVerifies() {
        PinStore.Credential credential = PinStore.create("123456".toCharArray());
        assertTrue(credential.matches("123456".toCharArray()));
        assertFalse(credential.matches("123457".toCharArray()));
        // A five-digit entry simply fails to match. create refuses a non-digit PIN, and the
        // constructor refuses this encoded string, both with IllegalArgumentException.
        assertFalse(credential.matches("12345".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> PinStore.create("12a456".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> new PinStore.Credential("WPL1:1000:AA==:AA=="));
    }

    @Test
    void readDeniesAnyMalformedMarker() throws IOException {
        assertTrue(PinStore.read(world).isEmpty());
        Files.createDirectory(world.resolve(PinStore.DIRECTORY));
        // No PIN directory means no PIN, but a directory without its record file is an error, not
        // an open world.
        assertThrows(IOException.class, () -> PinStore.read(world));
        Files.writeString(credential(), "WPL1:UNPROTECTED");
        // The unprotected marker reads as no PIN; a malformed record, one of 257 characters and a
        // symbolic link to a valid record are all refused.
        assertTrue(PinStore.read(world).isEmpty());
        Files.writeString(credential(), "WPL1:600000:x:y");
        assertThrows(IOException.class, () -> PinStore.read(world));
        Files.writeString(credential(), "x".repeat(257));
        assertThrows(IOException.class, () -> PinStore.read(world));
        Path elsewhere = Files.writeString(world.resolve("other"), PinStore.create("123456".toCharArray()).encoded());
        Files.delete(credential());
        Files.createSymbolicLink(credential(), elsewhere);
        assertThrows(IOException.class, () -> PinStore.read(world));
    }

    @Test
    void changesNeedTheCurrentPinOrState() throws IOException {
        PinStore.Credential first = PinStore.create("123456".toCharArray());
        // Managing with neither credential fails, and initialize refuses a world that already has
        // a PIN.
        assertThrows(IOException.class, () -> PinStore.manage(world, null, null));
        PinStore.initialize(world, first);
        assertThrows(IOException.class, () -> PinStore.initialize(world, first));
        assertThrows(IOException.class, () -> PinStore.manage(world, null, first));
        // A wrong current PIN makes change return false instead of throwing.
        assertFalse(PinStore.change(world, "000000".toCharArray(), null));
        // Removing with the right PIN writes the unprotected marker rather than deleting the file.
        // A second removal then throws, while manage with no current credential works from that
        // marker.
        assertTrue(PinStore.change(world, "123456".toCharArray(), null));
        assertEquals("WPL1:UNPROTECTED", Files.readString(credential()));
        assertThrows(IOException.class, () -> PinStore.change(world, "123456".toCharArray(), null));
        PinStore.manage(world, null, first);
        assertEquals(first, PinStore.read(world).orElseThrow());
    }

    @Test
    void lockoutsDoubleAndSuccessResets() throws IOException {
        Files.createDirectory(world.resolve(PinStore.DIRECTORY));
        long now = 1_000_000;
        AttemptLimiter.failed(world, now);
        assertEquals(2, AttemptLimiter.failed(world, now).failures());
        // Two failures at the same instant count up; the third locks until now plus 60 000 ms.
        assertEquals(now + 60_000, AttemptLimiter.failed(world, now).lockedUntil());
        // While locked, a failure neither counts nor extends the lock.
        assertEquals(now + 60_000, AttemptLimiter.failed(world, now + 1).lockedUntil());
        // Remaining seconds round up: 1 500 ms left gives 2, and 1 ms left gives 1.
        assertEquals(2, AttemptLimiter.status(world, now + 58_500).remainingSeconds(now + 58_500));
        assertEquals(1, AttemptLimiter.status(world, now + 59_999).remainingSeconds(now + 59_999));
        // An expired lock clears but keeps its level, so the next one lasts twice as long.
        long later = now + 60_000;
        // At exactly lockedUntil the lock is over, so the end time is exclusive.
        assertFalse(AttemptLimiter.status(world, later).locked(later));
        AttemptLimiter.failed(world, later);
        AttemptLimiter.failed(world, later);
        // Three more failures after expiry lock again, now for 120 000 ms.
        assertEquals(later + 120_000, AttemptLimiter.failed(world, later).lockedUntil());
        AttemptLimiter.succeeded(world);
        assertEquals(new AttemptLimiter.Status(0, 0, 0), AttemptLimiter.status(world, later));
        Files.writeString(world.resolve(PinStore.DIRECTORY).resolve("attempts"), "WPLA1:3:0:0");
        // status refuses this hand-written attempts record with IOException instead of using it.
        assertThrows(IOException.class, () -> AttemptLimiter.status(world, later));
    }

    @Test
    void permitsAreOneShotAndOnlyForProtectedWorlds() throws IOException {
        // A world with no PIN needs no permit, even for a dedicated start, and does not block the
        // network.
        assertDoesNotThrow(() -> AccessGuard.requireAndConsume(world, true));
        assertFalse(AccessGuard.blocksNetwork(world));
        PinStore.Credential credential = PinStore.create("123456".toCharArray());
        PinStore.initialize(world, credential);
        assertTrue(AccessGuard.blocksNetwork(world));
        // The permit is found through world/. too, and a second start after the first has consumed
        // it fails.
        AccessGuard.authorize(world.resolve("."), credential);
        assertDoesNotThrow(() -> AccessGuard.requireAndConsume(world, false));
        assertThrows(IOException.class, () -> AccessGuard.requireAndConsume(world, false));
        Files.writeString(credential(), "garbage");
        // An unreadable record still blocks the network.
        assertTrue(AccessGuard.blocksNetwork(world));
    }
}
