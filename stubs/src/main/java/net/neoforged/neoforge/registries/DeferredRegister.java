// Stand-in for NeoForge's deferred register: entries are created and registered when RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus bus) {
        // Runs for every RegisterEvent, unlike NeoForge, which acts only on the event for this
        // register's own registry.
        bus.addListener(RegisterEvent.class, event -> registerAll());
    }

    @SuppressWarnings("unchecked")
    private void registerAll() {
        // Only sound events reach a registry; for any other key the values are created but never
        // registered, unlike NeoForge.
        Registry<T> registry = registryKey.equals(Registries.SOUND_EVENT) ? (Registry<T>) BuiltInRegistries.SOUND_EVENT : null;
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            DeferredHolder<T, T> holder = (DeferredHolder<T, T>) entry.getKey();
            holder.value = entry.getValue().get();
            if (registry != null) registry.register(holder.getId(), holder.value);
        }
    }
}
