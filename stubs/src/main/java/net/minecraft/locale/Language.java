// Stand-in for Minecraft's Language: the en_us translations of every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Merges the en_us file of every namespace found on the class path into one table, read once on
 * first use, where a later file's key overwrites an earlier one; the game's client builds its
 * language from resource packs instead.
 */
public class Language {
    private static Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    /** The translation of {@code key}, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = table.get(key);
        return value != null ? value : fallback;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /**
     * Styles and bidirectional reordering are dropped here, keeping only the plain string, where
     * the game keeps each part's style.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.of(text.getString());
    }

    /** Every class-path root that holds an assets folder: a directory or a jar. */
    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        try {
            Enumeration<URL> found = Language.class.getClassLoader().getResources("assets");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                try {
                    if (url.openConnection() instanceof JarURLConnection jar) {
                        readArchive(Path.of(jar.getJarFileURL().toURI()), table);
                    } else if ("file".equals(url.getProtocol())) {
                        readDirectory(Path.of(url.toURI()).getParent(), table);
                    }
                } catch (IOException | URISyntaxException | RuntimeException e) {
                    System.err.println("Language: could not read " + url + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("Language: could not list the class path: " + e);
        }
        return table;
    }

    private static void readDirectory(Path root, Map<String, String> table) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        readJson(in, table);
                    }
                }
            }
        }
    }

    private static void readArchive(Path archive, Map<String, String> table) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        readJson(in, table);
                    }
                }
            }
        }
    }

    private static void readJson(InputStream in, Map<String, String> table) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // A value that is not a primitive is skipped here, where the game rejects the file for
            // it.
            if (entry.getValue().isJsonPrimitive()) {
                table.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
