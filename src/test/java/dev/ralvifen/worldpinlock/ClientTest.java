/*
 * Drives the mod end to end through a Main client that takes text commands such as play, delete,
 * click, type, pause, publish and hover, and returns the resulting screen as text. Each test fills
 * a temporary saves folder with worlds, some given a PIN through protect and one made unreadable
 * through broken, then opens a fresh Main on it. Where the screen is not enough, tests reach the
 * running server through Minecraft.getInstance or check the saves folder and PinStore directly.
 */
package dev.ralvifen.worldpinlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's features as a player uses them, through the client start of the game stand-in with the mixins applied. */
class ClientTest {
    /**
     * JUnit gives each test a new empty folder here, used as the saves folder; every world is a
     * subfolder of it.
     */
    @TempDir
    Path saves;

    /**
     * Creates the world folder if absent and stores a credential for pin in it, before any client
     * opens the world.
     */
    static void protect(Path world, String pin) throws IOException {
        PinStore.manage(Files.createDirectories(world), null, PinStore.create(pin.toCharArray()));
    }

    /**
     * Makes a world named broken whose credential file holds text that is no valid record, and
     * returns the world folder, two levels above that file.
     */
    private Path broken() throws IOException {
        Path world = Files.createDirectories(saves.resolve("broken").resolve(PinStore.DIRECTORY));
        Files.writeString(world.resolve("credential"), "garbage");
        return world.getParent();
    }

    private static String enter(Main client, String pin) {
        client.run("type " + pin);
        return client.run("click Enter");
    }

    private static String row(String screen, String id) {
        // Matches on the prefix "  row <id> |", so id secret does not pick up a world named
        // secret2; an empty string means the world is not listed.
        return screen.lines().filter(line -> line.startsWith("  row " + id + " |")).findFirst().orElse("");
    }

    @Test
    void protectedWorldOpensOnlyWithItsPin() throws IOException {
        protect(saves.resolve("secret"), "123456");
        broken();
        Main client = new Main(saves);
        assertTrue(client.run("play secret").startsWith("== This world is PIN locked =="));
        // Both an empty entry and a five-digit one get the six-digit message, and Back leaves the
        // prompt for the world list.
        assertTrue(client.run("click Enter").contains("The PIN must be six digits"));
        assertTrue(enter(client, "12345").contains("The PIN must be six digits"));
        assertTrue(client.run("click Back").startsWith("== Select World =="));
        client.run("play secret");
        // One wrong PIN leaves two tries; the right PIN then opens the world, printed as [playing
        // secret].
        assertTrue(enter(client, "111111").contains("Wrong PIN, 2 tries remaining"));
        assertEquals("[playing secret]\n", enter(client, "123456"));

        // A world with an unreadable record gets an alert with a Back button instead of a PIN
        // prompt.
        String alert = client.run("play broken");
        assertTrue(alert.contains("The PIN record could not be read") && alert.contains("[Back]"), alert);
        assertTrue(client.run("click Back").startsWith("== Select World =="));
    }

    @Test
    void threeWrongPinsLockTheWorld() throws IOException {
        protect(saves.resolve("secret"), "123456");
        Main client = new Main(saves);
        client.run("play secret");
        enter(client, "111111");
        enter(client, "111111");
        // The third wrong PIN starts a 60 second lock, the same first lock length that RulesTest
        // checks.
        assertTrue(enter(client, "111111").contains("try again in 60 s"));
        // While locked even the right PIN is not checked.
        assertTrue(enter(client, "123456").contains("try again in"));
        assertTrue(row(client.run("click Back"), "secret").contains("Blocked after too many wrong PINs"));
    }

    @Test
    void deletingProtectedWorldAsksForItsPin() throws IOException {
        protect(saves.resolve("secret"), "123456");
        Files.createDirectories(saves.resolve("open"));
        broken();
        Main client = new Main(saves);
        // Deleting a protected world first asks for its PIN, and Back there keeps the world
        // listed.
        assertTrue(client.run("delete secret").startsWith("== Enter the PIN to delete this world =="));
        assertFalse(row(client.run("click Back"), "secret").isEmpty());
        client.run("delete secret");
        // With the right PIN, both the row and the folder are gone, while the open world is
        // deleted at once without a prompt.
        assertTrue(row(enter(client, "123456"), "secret").isEmpty());
        assertFalse(Files.exists(saves.resolve("secret")));
        assertTrue(row(client.run("delete open"), "open").isEmpty());

        // A world whose record cannot be read shows the error, and its folder is kept.
        assertTrue(client.run("delete broken").contains("The PIN record could not be read"));
        assertTrue(Files.exists(saves.resolve("broken")));
    }

    @Test
    void pauseMenuAddsChangesAndRemovesThePin() throws IOException {
        Path world = Files.createDirectories(saves.resolve("open"));
        Main client = new Main(saves);
        client.run("play open");
        client.run("pause");
        client.run("click Manage PIN");
        client.run("type 123456");
        client.run("click Confirm new PIN");
        // The confirmation 123450 differs from 123456, and Add PIN then shows the six-digit
        // message.
        client.run("type 123450");
        assertTrue(client.run("click Add PIN").contains("The PIN must be six digits"));
        client.run("click Back");
        client.run("click Manage PIN");
        client.run("type 123456");
        client.run("click Confirm new PIN");
        client.run("type 123456");
        // With matching entries, Add PIN returns to the game menu, and after quitting, the world
        // asks for the new PIN.
        assertTrue(client.run("click Add PIN").startsWith("== Game Menu =="));
        client.run("click Save and Quit to Title");
        assertTrue(client.run("play open").startsWith("== This world is PIN locked =="));
        enter(client, "123456");

        client.run("pause");
        client.run("click Manage PIN");
        // Changing needs the current PIN verified first; the test then checks on disk that the
        // record now matches 222222.
        client.run("type 123456");
        client.run("click Verify");
        client.run("click Change PIN");
        client.run("type 222222");
        client.run("click Confirm new PIN");
        client.run("type 222222");
        client.run("click Save PIN");
        assertTrue(PinStore.read(world).orElseThrow().matches("222222".toCharArray()));

        client.run("click Manage PIN");
        client.run("type 222222");
        client.run("click Verify");
        // Remove PIN is clicked twice before quitting, and afterwards the world opens with no
        // prompt.
        client.run("click Remove PIN");
        client.run("click Remove PIN");
        client.run("click Save and Quit to Title");
        assertEquals("[playing open]\n", client.run("play open"));
    }

    @Test
    void protectedWorldStaysLocal() throws IOException {
        protect(saves.resolve("secret"), "123456");
        Main client = new Main(saves);
        client.run("play secret");
        enter(client, "123456");
        // The Open to LAN button is inactive with a tooltip and the publish command is refused.
        // Even a direct listener start on the server throws, so the block holds beyond the menu.
        assertTrue(client.run("pause").contains("[Open to LAN] (inactive) tooltip: PIN-protected worlds stay local"));
        assertTrue(client.run("publish 0").contains("Unable to host local game"));
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        assertThrows(IOException.class, () -> server.getConnection().startTcpServerListener(InetAddress.getLoopbackAddress(), 0));
    }

    @Test
    void connectionsCloseOnceTheWorldIsProtected() throws IOException {
        Path world = Files.createDirectories(saves.resolve("open"));
        Main client = new Main(saves);
        client.run("play open");
        // An open world can be shared, and while it is, Manage PIN is inactive.
        assertTrue(client.run("publish 0").contains("Local game hosted on port"));
        assertTrue(client.run("pause").contains("[Manage PIN] (inactive) tooltip: Unavailable while the world is shared"));
        int port = Minecraft.getInstance().getSingleplayerServer().getConnection().port();
        // The connection made before protection stays open: reading blocks until the 300 ms
        // timeout instead of hitting end of stream.
        try (Socket kept = new Socket(InetAddress.getLoopbackAddress(), port)) {
            kept.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, () -> kept.getInputStream().read());
        }
        // Protecting the world on disk while it is shared makes the server close a new connection,
        // read as -1 within the 5 s timeout.
        protect(world, "123456");
        try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), port)) {
            refused.setSoTimeout(5000);
            InputStream in = refused.getInputStream();
            assertEquals(-1, in.read());
        }
        client.run("click Save and Quit to Title");
    }

    @Test
    void worldListShowsEachWorldsState() throws IOException {
        Files.createDirectories(saves.resolve("open"));
        protect(saves.resolve("secret"), "123456");
        protect(saves.resolve("tried"), "123456");
        // Three failures at the current time lock tried, so its row shows the blocked state.
        for (int i = 0; i < 3; i++) {
            AttemptLimiter.failed(saves.resolve("tried"), System.currentTimeMillis());
        }
        broken();
        String list = new Main(saves).run("hover secret 25 25");
        // Each row is matched on its status text, a colour value and its narration; the broken
        // world shares the blocked colour and narration with the locked-out one.
        assertTrue(row(list, "open").matches(".*Survival Mode \\|.*FF45D267.*narration: open. No PIN"), list);
        assertTrue(row(list, "secret").matches(".*Survival Mode, PIN locked \\|.*FFE34B4B.*narration: secret. Protected by a PIN"), list);
        assertTrue(row(list, "tried").matches(".*PIN locked \\|.*FFFFB52E.*FFF4F4F4.*narration: tried. Blocked after too many wrong PINs"), list);
        assertTrue(row(list, "broken").matches(".*PIN locked \\|.*FFFFB52E.*narration: broken. Blocked.*"), list);
        assertTrue(list.contains("    tooltip: Protected by a PIN\n"), list);
    }

    @Test
    void serverStartsNeedAFreshUnlock() throws IOException {
        Path world = saves.resolve("secret");
        protect(world, "123456");
        Main client = new Main(saves);
        client.run("play secret");
        assertEquals("[playing secret]\n", enter(client, "123456"));
        // The unlock's permit was used by the start above.
        assertThrows(IOException.class, () -> new IntegratedServer(world).initServer());

        // A fresh permit still does not let a dedicated server start a protected world, since the
        // mixin reports that start as dedicated.
        AccessGuard.authorize(world, PinStore.read(world).orElseThrow());
        assertThrows(IOException.class, () -> new DedicatedServer(world, 0).initServer());
        // A permit granted for the old credential no longer opens the world once the PIN is
        // changed.
        AccessGuard.authorize(world, PinStore.read(world).orElseThrow());
        PinStore.change(world, "123456".toCharArray(), PinStore.create("654321".toCharArray()));
        assertThrows(IOException.class, () -> new IntegratedServer(world).initServer());
    }
}
