// Stand-in for FML's mod container: the mod's id and the configs it registers.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    /** Every SERVER config registered, by file name; loaded per world when a server starts. */
    public static final Map<String, ModConfigSpec> SERVER_CONFIGS = new LinkedHashMap<>();

    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // NeoForge accepts every config type; this throws for all but SERVER.
        if (type != ModConfig.Type.SERVER) throw new UnsupportedOperationException("Only SERVER configs are hosted here");
        SERVER_CONFIGS.put(modId + "-server.toml", spec);
    }

    /** At server start: the world's own copy if it has one, else the shared one under config/. */
    public static void loadServerConfigs(Path worldFolder, Path configFolder) {
        SERVER_CONFIGS.forEach((file, spec) -> spec.load(worldFolder.resolve("serverconfig").resolve(file), configFolder.resolve(file)));
    }

    public static void unloadServerConfigs() {
        SERVER_CONFIGS.values().forEach(ModConfigSpec::unload);
    }
}
