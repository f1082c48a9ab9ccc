// Stand-in for NeoForge's mod config holder: only the kinds of config a mod can register.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
