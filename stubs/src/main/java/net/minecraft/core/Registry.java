// Stand-in for Minecraft's registry: values by id.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A repeated id overwrites the old value here; the game refuses duplicates.
 */
public class Registry<T> {
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();

    public T get(ResourceLocation id) {
        return values.get(id);
    }

    public void register(ResourceLocation id, T value) {
        values.put(id, value);
    }
}
