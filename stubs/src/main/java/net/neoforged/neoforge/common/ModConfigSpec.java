// Stand-in for NeoForge's config spec: a builder of typed values kept in a TOML file (night-config).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = new LinkedHashMap<>(sectionComments);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    /**
     * Host hook: loads worldFile if it exists, else defaultFile (written with the defaults first
     * if missing). Keys missing from the file are added with their defaults and written back.
     */
    public void load(Path worldFile, Path defaultFile) {
        Path chosen = Files.exists(worldFile) ? worldFile : defaultFile;
        boolean missing = false;
        CommentedConfig config = Files.exists(chosen) ? read(chosen) : null;
        for (ConfigValue<?> value : values) {
            Object raw = config == null ? null : config.get(value.path);
            // An invalid value is kept as read and causes no rewrite, and load rewrites the file
            // only when a key is missing; NeoForge instead corrects invalid entries to their
            // defaults and saves the file.
            if (raw == null) {
                missing = true;
                raw = value.defaultValue;
            }
            value.raw = raw;
        }
        file = chosen;
        loaded = true;
        if (missing) {
            write();
        }
    }

    /** Host hook: forgets the loaded values; get() throws again until the next load. */
    public void unload() {
        loaded = false;
        file = null;
        for (ConfigValue<?> value : values) {
            value.raw = null;
        }
    }

    private static CommentedConfig read(Path path) {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            new TomlParser().parse(reader, config, ParsingMode.REPLACE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    private void write() {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = value.raw instanceof Enum<?> constant ? constant.name() : value.raw;
            config.set(value.path, raw);
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        for (Map.Entry<List<String>, String> entry : sectionComments.entrySet()) {
            config.setComment(entry.getKey(), entry.getValue());
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void checkLoaded(List<String> path) {
        if (!loaded) {
            throw new IllegalStateException("Config value " + String.join(".", path) + " used before the config was loaded");
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        /** The comment goes to the next define or push; each line becomes one # line in the file. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.addAll(Arrays.asList(name.split("\\.")));
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, raw -> defaultValue.getClass().isInstance(raw));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, validator, takeComment()));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue, takeComment()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<T>(fullPath(path), defaultValue, elementValidator, takeComment()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }
    }

    /** One value of the spec. A missing or invalid value in the file reads as the default. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private ModConfigSpec spec;
        private Object raw;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        public T get() {
            checkSpec();
            // Recomputed on every call, with no cache as NeoForge keeps; an invalid raw value
            // reads as the default but stays in memory and in the file.
            return raw != null && validator.test(raw) ? convert(raw) : defaultValue;
        }

        public void set(T value) {
            checkSpec();
            raw = value;
        }

        /** Writes the whole spec back to the file it was loaded from. */
        public void save() {
            checkSpec();
            spec.write();
        }

        @SuppressWarnings("unchecked")
        T convert(Object value) {
            return (T) value;
        }

        private void checkSpec() {
            if (spec == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " is not part of a built spec");
            }
            spec.checkLoaded(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, raw -> raw instanceof Boolean, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max, comment);
        }

        @Override
        Integer convert(Object value) {
            return ((Number) value).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max, comment);
        }

        @Override
        Double convert(Object value) {
            return ((Number) value).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue, String comment) {
            super(path, defaultValue, raw -> find(defaultValue.getDeclaringClass(), raw) != null, comment);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object value) {
            return find(type, value);
        }

        private static <E extends Enum<E>> E find(Class<E> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator, String comment) {
            super(path, defaultValue, raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator), comment);
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> convert(Object value) {
            return Collections.unmodifiableList(new ArrayList<>((List<T>) value));
        }
    }
}
