// Stand-in for Minecraft's Language: the en_us translations of every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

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

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return FormattedCharSequence.of(text.getString());
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (Path root : classPathRoots()) {
            try {
                if (Files.isDirectory(root)) {
                    readDirectory(root, table);
                } else if (Files.isRegularFile(root)) {
                    readArchive(root, table);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Language: could not read " + root + ": " + e);
            }
        }
        return table;
    }

    /** Directories and jars of java.class.path (with their manifest Class-Path) and of the class loaders. */
    private static Set<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                Path path = Paths.get(entry).toAbsolutePath();
                roots.add(path);
                addManifestClassPath(path, roots);
            }
        }
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        loaders.add(Language.class.getClassLoader());
        loaders.add(Thread.currentThread().getContextClassLoader());
        for (ClassLoader first : loaders) {
            for (ClassLoader loader = first; loader != null; loader = loader.getParent()) {
                if (loader instanceof URLClassLoader urls) {
                    for (URL url : urls.getURLs()) {
                        addUrl(url, roots);
                    }
                }
            }
            if (first == null) {
                continue;
            }
            try {
                Enumeration<URL> found = first.getResources("assets");
                while (found.hasMoreElements()) {
                    URL url = found.nextElement();
                    String text = url.toString();
                    if (text.startsWith("jar:") && text.contains("!/")) {
                        addUrl(new URL(text.substring(4, text.indexOf("!/"))), roots);
                    } else if ("file".equals(url.getProtocol())) {
                        Path parent = Paths.get(url.toURI()).getParent();
                        if (parent != null) {
                            roots.add(parent.toAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                // Nothing more to find through this loader.
            }
        }
        return roots;
    }

    private static void addUrl(URL url, Set<Path> roots) {
        if (!"file".equals(url.getProtocol())) {
            return;
        }
        try {
            roots.add(Paths.get(url.toURI()).toAbsolutePath());
        } catch (Exception e) {
            // Not a usable file URL.
        }
    }

    private static void addManifestClassPath(Path jar, Set<Path> roots) {
        if (!Files.isRegularFile(jar)) {
            return;
        }
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath == null) {
                return;
            }
            for (String entry : classPath.trim().split("\\s+")) {
                if (!entry.isEmpty()) {
                    addUrl(new URL(jar.toUri().toURL(), entry), roots);
                }
            }
        } catch (IOException e) {
            // Not a jar.
        }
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
            if (entry.getValue().isJsonPrimitive()) {
                table.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
