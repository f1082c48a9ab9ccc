// Stand-in for Minecraft's registry key: names a registry by its id.
package net.minecraft.resources;

/**
 * Holds no registry name, unlike Minecraft.
 */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }
}
