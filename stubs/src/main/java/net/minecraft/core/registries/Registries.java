// Stand-in for Minecraft's registry keys (only the sound event registry is used).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class Registries {
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "sound_event"));

    private Registries() {
    }
}
