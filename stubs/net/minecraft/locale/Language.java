package net.minecraft.locale;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's language: en_us texts of the game's own keys and of every mod's lang file. */
public final class Language {
    private static final Map<String, String> TEXTS = load();

    private Language() {}

    private static Map<String, String> load() {
        // Only one game key is known here; the game loads its full en_us table.
        Map<String, String> texts = new HashMap<>(Map.of("gui.back", "Back"));
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                String id = read(mod.openStream()).get("id");
                InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json");
                if (lang != null) {
                    texts.putAll(read(lang));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Map.class);
        }
    }

    public static String translate(String key, Object... args) {
        String text = TEXTS.get(key);
        // String.format throws on a malformed pattern, where the game's translation falls back to
        // the raw text.
        return text == null ? key : String.format(text, args);
    }
}
