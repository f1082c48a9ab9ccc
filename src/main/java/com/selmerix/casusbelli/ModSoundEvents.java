/*
 * Registers the mod's bundled sound events in the "casusbelli" namespace through a NeoForge
 * deferred register, and hands back suppliers that ModSound reads in custom sound mode. The
 * suppliers resolve only after SOUND_EVENTS is registered on the mod event bus.
 */
package com.selmerix.casusbelli;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's bundled sound events.
 */
public final class ModSoundEvents {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            Registries.SOUND_EVENT,
            "casusbelli"
    );

    /**
     * Each id must equal the customName that ModSound gives currentId, because that method builds
     * the sound's id from the string and not from this supplier. "peacetreaty" and "changeleader",
     * for example, have no underscore.
     */
    public static final Supplier<SoundEvent> WAR_DECLARE = register("war_declare");

    public static final Supplier<SoundEvent> PREPARE_WAR = register("prepare_war");
    public static final Supplier<SoundEvent> CONDEMN = register("condemn");

    public static final Supplier<SoundEvent> CEASE_FIRE = register("cease_fire");
    public static final Supplier<SoundEvent> PEACETREATY = register("peacetreaty");

    public static final Supplier<SoundEvent> TRADE = register("trade");
    public static final Supplier<SoundEvent> TREATY = register("treaty");

    public static final Supplier<SoundEvent> CHANGELEADER = register("changeleader");

    public static final Supplier<SoundEvent> ANNOUNCE = register("announce");

    private static Supplier<SoundEvent> register(String id) {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(
                "casusbelli",
                id
        );

        // A variable-range event has no fixed hearing distance, so how far it carries follows the
        // volume it is played at.
        return SOUND_EVENTS.register(id, () -> SoundEvent.createVariableRangeEvent(resource));
    }

    private ModSoundEvents() {
    }
}
