// Stand-in for Minecraft's built-in registries: the sound events, with a short table of vanilla ids.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Only nineteen sound ids are registered here, while the game's registry holds every sound event,
 * so any other id looks up as null.
 */
public final class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    static {
        for (String id : List.of("entity.wither.spawn", "entity.ender_dragon.growl", "block.bell.use",
                "ui.toast.challenge_complete", "entity.villager.yes", "entity.villager.no", "block.beacon.activate",
                "entity.player.levelup", "block.note_block.bell", "block.note_block.hat", "block.note_block.pling",
                "item.book.page_turn", "ui.button.click", "entity.experience_orb.pickup", "event.raid.horn",
                "item.goat_horn.sound.0", "entity.lightning_bolt.thunder", "ui.toast.in", "ui.toast.out")) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", id);
            SOUND_EVENT.register(location, SoundEvent.createVariableRangeEvent(location));
        }
    }

    private BuiltInRegistries() {
    }
}
