/*
 * Lets the player add, change or remove a world's PIN, starting in VERIFY when the world is
 * protected and SET when it is not. verify runs the attempt limiter and hashing off the client
 * thread and, on a match, keeps the credential in verified and moves to ACTIONS; save hashes a new
 * PIN the same way, and commit hands verified and the replacement to PinStore.manage, which
 * refuses if the record changed since verification. busy blocks buttons and closing while
 * background work runs, and results are applied through minecraft.execute only if this screen is
 * still shown. Entered digits are copied into char arrays that are zeroed after use.
 */
package dev.ralvifen.worldpinlock.client;

import dev.ralvifen.worldpinlock.AccessGuard;
import dev.ralvifen.worldpinlock.AttemptLimiter;
import dev.ralvifen.worldpinlock.PinStore;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class ManagePinScreen extends Screen {
    /**
     * VERIFY asks for the current PIN, ACTIONS offers change or remove, SET takes a new PIN twice
     * and REMOVE asks for confirmation.
     */
    private enum Mode { VERIFY, ACTIONS, SET, REMOVE }

    private final Screen parent;
    final Path world;
    private final BooleanSupplier allowed;
    /**
     * Null either before verification or on an unprotected world; manage receives it as the
     * expected current record.
     */
    private PinStore.Credential verified;
    private Mode mode;

    EditBox pin;
    private EditBox confirmation;
    Component message = Component.empty();
    private boolean busy;

    public static void open(Screen parent, Path world, BooleanSupplier allowed) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Throwing sends the flow to the alert, which shows the shared message when allowed is
            // false and the error message otherwise, such as when read finds an invalid marker.
            if (!allowed.getAsBoolean()) {
                throw new IllegalStateException();
            }
            minecraft.gui.setScreen(new ManagePinScreen(Component.translatable("wpl.manage"), parent, world, allowed,
                    PinStore.read(world).isPresent()));
        } catch (Exception exception) {
            minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(parent),
                    Component.translatable("wpl.manage"),
                    Component.translatable(allowed.getAsBoolean() ? "wpl.error" : "wpl.manage.shared")));
        }
    }

    ManagePinScreen(Component title, Screen parent, Path world, BooleanSupplier allowed, boolean protectedWorld) {
        super(title);
        this.parent = parent;
        this.world = world;
        this.allowed = allowed;
        this.mode = protectedWorld ? Mode.VERIFY : Mode.SET;
    }

    EditBox field(String key, int y) {
        EditBox box = new EditBox(font, width / 2 - 110, y, 220, 20, Component.translatable(key)) {
            @Override
            public void insertText(String text) {
                // A whole insert, typed or pasted, is dropped unless every character is a digit;
                // with the six-character limit this keeps input to digit strings.
                if (text.chars().allMatch(c -> c >= '0' && c <= '9')) {
                    super.insertText(text);
                }
            }

            @Override
            protected MutableComponent createNarrationMessage() {
                return getMessage().copy(); // the narrator must never expose the PIN
            }

            @Override
            public boolean keyPressed(KeyEvent input) {
                // Ctrl+C and Ctrl+X are consumed here and never reach the box, so the PIN cannot
                // be copied out.
                if (input.hasControlDownWithQuirk() && (input.key() == GLFW.GLFW_KEY_C
                        || input.key() == GLFW.GLFW_KEY_X)) {
                    return true; // copy and cut are blocked
                }
                return super.keyPressed(input);
            }
        };
        box.setMaxLength(6);
        // Only the display is masked, one asterisk per digit; getValue still returns the digits.
        box.addFormatter((value, offset) -> FormattedCharSequence.forward("*".repeat(value.length()), Style.EMPTY));
        box.setHint(Component.translatable(key));
        return addRenderableWidget(box);
    }

    void button(String key, int y, Runnable action) {
        addRenderableWidget(Button.builder(Component.translatable(key), button -> {
            // Clicks are ignored while background work is pending.
            if (!busy) {
                action.run();
            }
        }).bounds(width / 2 - 110, y, 220, 20).build());
    }

    private void show(Mode value) {
        // Old field contents are wiped before rebuildWidgets runs init and replaces the widgets.
        clearFields();
        mode = value;
        message = Component.empty();
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // Clears the outgoing boxes before dropping their references.
        clearFields();
        pin = null;
        confirmation = null;
        int y = height / 2 - 60;
        switch (mode) {
            case VERIFY -> {
                pin = field("wpl.old", y);
                button("wpl.manage.verify", y + 30, this::verify);
            }
            case ACTIONS -> {
                button("wpl.change", y, () -> show(Mode.SET));
                button("wpl.remove", y + 30, () -> show(Mode.REMOVE));
            }
            case SET -> {
                pin = field("wpl.new", y);
                confirmation = field("wpl.confirm", y + 30);
                // The label tells adding a first PIN apart from replacing a verified one.
                button(verified == null ? "wpl.manage.add" : "wpl.manage.save", y + 60, this::save);
            }
            case REMOVE -> {
                message = Component.translatable("wpl.manage.removeQuestion");
                // A null replacement asks manage to remove the PIN.
                button("wpl.manage.removeConfirm", y + 30, () -> commit(null));
            }
        }
        button("gui.back", y + 90, () -> {
            // After verification, back from SET or REMOVE returns to ACTIONS; in VERIFY, ACTIONS
            // or on an unprotected world it closes.
            if (verified != null && mode != Mode.ACTIONS) {
                show(Mode.ACTIONS);
            } else {
                onClose();
            }
        });
        if (pin != null) {
            setInitialFocus(pin);
        }
    }

    void verify() {
        char[] entered = pin.getValue().toCharArray();
        // A malformed entry is wiped and is not counted as a failed attempt.
        if (!PinStore.valid(entered)) {
            Arrays.fill(entered, '\0');
            message = Component.translatable("wpl.invalid");
            return;
        }

        busy = true;
        clearFields();
        message = Component.translatable("wpl.checking");
        CompletableFuture.supplyAsync(() -> {
            try {
                // The lockout is checked before any hashing, so a locked world never compares a
                // PIN.
                AttemptLimiter.Status status = AttemptLimiter.status(world, System.currentTimeMillis());
                if (status.locked(System.currentTimeMillis())) {
                    return new Verification(null, "wpl.lockedFor", status.remainingSeconds(System.currentTimeMillis()));
                }
                // orElseThrow throws if the PIN vanished meanwhile, which ends in the generic
                // error.
                PinStore.Credential current = PinStore.read(world).orElseThrow();
                if (!current.matches(entered)) {
                    status = AttemptLimiter.failed(world, System.currentTimeMillis());
                    return status.locked(System.currentTimeMillis())
                            ? new Verification(null, "wpl.lockedFor", status.remainingSeconds(System.currentTimeMillis()))
                            : new Verification(null, "wpl.wrongRemaining", 3 - status.failures());
                }
                AttemptLimiter.succeeded(world);
                return new Verification(current, null, 0);
            } catch (Exception exception) {
                return new Verification(null, "wpl.error", 0);
            } finally {
                // The copy is zeroed on every path, including exceptions.
                Arrays.fill(entered, '\0');
            }
        }).thenAccept(verification -> minecraft.execute(() -> {
            busy = false;
            // busy is reset first; if the player left this screen, the result is dropped.
            if (minecraft.gui.screen() != this) {
                return;
            }
            if (verification.error != null) {
                message = Component.translatable(verification.error, verification.seconds);
            } else {
                onVerified(verification.credential);
            }
        }));
    }

    /** Runs on the client thread once the entered PIN matched. */
    void onVerified(PinStore.Credential credential) {
        verified = credential;
        show(Mode.ACTIONS);
    }

    private record Verification(PinStore.Credential credential, String error, long seconds) {
    }

    private void save() {
        char[] first = pin.getValue().toCharArray();
        char[] second = confirmation.getValue().toCharArray();
        // Both entries must match and be valid; the confirmation copy is wiped at once either way.
        boolean ok = PinStore.valid(first) && Arrays.equals(first, second);
        Arrays.fill(second, '\0');
        if (!ok) {
            Arrays.fill(first, '\0');
            message = Component.translatable("wpl.invalid");
            return;
        }

        busy = true;
        clearFields();
        message = Component.translatable("wpl.checking");
        CompletableFuture.supplyAsync(() -> {
            try {
                // PBKDF2 runs off the client thread, and the PIN copy is wiped once it is done.
                return PinStore.create(first);
            } finally {
                Arrays.fill(first, '\0');
            }
        }).whenComplete((credential, error) -> minecraft.execute(() -> {
            busy = false;
            if (minecraft.gui.screen() != this) {
                return;
            }
            if (error != null) {
                message = Component.translatable("wpl.error");
            } else {
                commit(credential);
            }
        }));
    }

    private void commit(PinStore.Credential replacement) {
        try {
            // allowed is checked again here because it may have changed since the screen opened.
            if (!allowed.getAsBoolean()) {
                message = Component.translatable("wpl.manage.shared");
                return;
            }
            // Throws if the record changed since verification, which shows the error and leaves
            // the screen open.
            PinStore.manage(world, verified, replacement);
            // Drops every outstanding access permit for all worlds after the record changes.
            AccessGuard.clear();
            onClose();
        } catch (Exception exception) {
            message = Component.translatable("wpl.error");
        }
    }

    private void clearFields() {
        if (pin != null) {
            pin.setValue("");
        }
        if (confirmation != null) {
            confirmation.setValue("");
        }
    }

    @Override
    public void onClose() {
        // Closing is ignored while busy so pending results still find this screen.
        if (!busy) {
            verified = null;
            clearFields();
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        // Forgets the verified credential whenever the screen is replaced, so reopening requires
        // the PIN again.
        verified = null;
        clearFields();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Colours are ARGB: opaque white for the title and opaque amber for the message.
        graphics.centeredText(font, title, width / 2, height / 2 - 90, 0xFFFFFFFF);
        graphics.centeredText(font, message, width / 2, height / 2 + 65, 0xFFFFCC66);
    }
}
