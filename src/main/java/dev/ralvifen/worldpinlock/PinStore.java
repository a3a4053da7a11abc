/*
 * Stores a world's PIN as a salted PBKDF2-HMAC-SHA256 hash in a credential file under the world's
 * PIN directory and reads it back, treating any unexpected shape as an error rather than as having
 * no PIN. create salts and hashes a six-digit PIN into a Credential, whose constructor validates
 * the text through parse; matches derives the hash again with the stored salt and compares. read
 * tells protected, unprotected and invalid apart, while initialize, change and manage alter the
 * record under the class lock and go through write, which replaces the file in one rename.
 * Removing a PIN writes an unprotected sentinel instead of deleting the directory.
 */
package dev.ralvifen.worldpinlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PinStore {
    /**
     * AttemptLimiter keeps its attempt record in this same directory.
     */
    public static final String DIRECTORY = "world-pin-lock";
    /**
     * The count is part of every stored record and parse accepts no other value, so changing it
     * makes existing records unreadable and read will deny access.
     */
    private static final int ITERATIONS = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PinStore() {}

    public record Credential(String encoded) {
        /**
         * Throws IllegalArgumentException on bad input, so every Credential holds a well-formed
         * record; record equality compares the encoded text, which manage depends on.
         */
        public Credential {
            parse(encoded);
        }

        public boolean matches(char[] pin) {
            // Malformed input is rejected before paying for the 600,000-iteration derivation.
            if (!valid(pin)) {
                return false;
            }
            String[] fields = parse(encoded);
            byte[] expected = Base64.getDecoder().decode(fields[3]);
            byte[] actual = derive(pin, Base64.getDecoder().decode(fields[2]));
            try {
                // MessageDigest.isEqual does not stop at the first differing byte, so timing does
                // not show how much of the hash matched.
                return MessageDigest.isEqual(expected, actual);
            } finally {
                // The derived hash is wiped whether or not it matched.
                Arrays.fill(actual, (byte) 0);
            }
        }
    }

    public static boolean valid(char[] pin) {
        // Only exactly six characters in '0'..'9' pass; null is rejected here too.
        if (pin == null || pin.length != 6) {
            return false;
        }
        for (char character : pin) {
            if (character < '0' || character > '9') {
                return false;
            }
        }
        return true;
    }

    public static Credential create(char[] pin) {
        if (!valid(pin)) {
            throw new IllegalArgumentException("PIN must contain exactly six ASCII digits");
        }
        // A fresh 32-byte salt per call gives the same PIN a different record each time; parse
        // requires exactly 32 bytes.
        byte[] salt = new byte[32];
        RANDOM.nextBytes(salt);
        // The result has the form WPL1:600000:<salt in Base64>:<hash in Base64>, which is the
        // shape parse checks.
        return new Credential("WPL1:" + ITERATIONS + ":"
                + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(derive(pin, salt)));
    }

    private static byte[] derive(char[] pin, byte[] salt) {
        // A 256-bit key length yields 32 bytes, matching the hash length parse requires.
        PBEKeySpec spec = new PBEKeySpec(pin, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PIN hashing unavailable", ex);
        } finally {
            // Clears the spec's own copy of the PIN; the caller's array is left for the caller to
            // wipe.
            spec.clearPassword();
        }
    }

    private static String[] parse(String encoded) {
        try {
            // The -1 limit keeps trailing empty fields, so an empty hash field fails the length
            // check instead of dropping out.
            String[] fields = encoded.split(":", -1);
            if (fields.length != 4 || !fields[0].equals("WPL1")) {
                throw new IllegalArgumentException();
            }
            if (!fields[1].equals(String.valueOf(ITERATIONS))
                    || Base64.getDecoder().decode(fields[2]).length != 32
                    || Base64.getDecoder().decode(fields[3]).length != 32) {
                throw new IllegalArgumentException();
            }
            return fields;
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Invalid or unsupported PIN record", ex);
        }
    }

    /** A missing directory or an unprotected record means no PIN. Any invalid marker denies access. */
    public static Optional<Credential> read(Path world) throws IOException {
        Path directory = world.resolve(DIRECTORY);
        // With NOFOLLOW_LINKS a dangling link still counts as present and is then rejected as a
        // link.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid PIN marker");
        }
        Path credential = directory.resolve("credential");
        // An existing directory without a valid credential file denies access rather than meaning
        // the world has no PIN.
        if (Files.isSymbolicLink(credential) || !Files.isRegularFile(credential, LinkOption.NOFOLLOW_LINKS)
                || Files.size(credential) > 256) {
            throw new IOException("Missing or invalid PIN credential");
        }
        String encoded = Files.readString(credential);
        // Only this exact sentinel means unprotected; any other content must parse as a real
        // credential.
        if (encoded.equals("WPL1:UNPROTECTED")) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Credential(encoded));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Corrupt PIN credential; access denied", ex);
        }
    }

    public static synchronized void initialize(Path world, Credential credential) throws IOException {
        Path directory = world.resolve(DIRECTORY);
        // createDirectory throws if the path exists, so initialize cannot overwrite an existing
        // record.
        Files.createDirectory(directory); // fails if a protection record already exists
        write(world, credential.encoded());
    }

    public static synchronized boolean change(Path world, char[] currentPin, Credential replacement) throws IOException {
        // Returns false on a wrong PIN without writing anything; a null replacement removes
        // protection by writing the sentinel.
        Credential current = read(world).orElseThrow(() -> new IOException("World has no PIN"));
        if (!current.matches(currentPin)) {
            return false;
        }
        write(world, replacement == null ? "WPL1:UNPROTECTED" : replacement.encoded());
        return true;
    }

    /** Atomically add, change or remove a PIN after the caller has verified the current state. */
    public static synchronized void manage(Path world, Credential verified, Credential replacement) throws IOException {
        // Acts as a compare-and-set: the stored credential, or null when there is none, must still
        // equal what the caller verified, so a change made since then is not overwritten.
        if (!Objects.equals(read(world).orElse(null), verified)) {
            throw new IOException("Protection changed; authenticate again");
        }
        // Both null means removing a PIN from a world that has none.
        if (verified == null && replacement == null) {
            throw new IOException("No PIN to remove");
        }
        if (Files.notExists(world.resolve(DIRECTORY), LinkOption.NOFOLLOW_LINKS)) {
            // Only reached with a non-null replacement, since an absent directory reads as null
            // and the both-null case has already thrown.
            initialize(world, replacement);
        } else {
            write(world, replacement == null ? "WPL1:UNPROTECTED" : replacement.encoded());
        }
    }

    private static void write(Path world, String encoded) throws IOException {
        Path directory = world.resolve(DIRECTORY);
        // createTempFile fails if the directory is missing, so write never creates it.
        Path temp = Files.createTempFile(directory, "credential-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.write(ByteBuffer.wrap(encoded.getBytes(StandardCharsets.UTF_8)));
                // Forces the bytes to storage before the rename so the credential file is not left
                // empty after a crash.
                channel.force(true);
            }
            Files.move(temp, directory.resolve("credential"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Does nothing after a successful move; removes the temp file if writing or moving
            // failed.
            Files.deleteIfExists(temp);
        }
    }
}
