package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Every sound the mod plays. Each one has a <em>vanilla default</em>; most also have
 * a bundled track that is used in custom sound mode.
 */
public enum ModSound {
    WAR_DECLARE("war_declare", "war_declare", ModSoundEvents.WAR_DECLARE,
            "entity.wither.spawn", Priority.HEADLINE),
    PREPARE_WAR("prepare_war", "prepare_war", ModSoundEvents.PREPARE_WAR,
            "entity.ender_dragon.growl"),
    CONDEMN("condemn", "condemn", ModSoundEvents.CONDEMN,
            "block.bell.use"),
    CEASE_FIRE("cease_fire", "cease_fire", ModSoundEvents.CEASE_FIRE,
            "block.bell.use"),
    PEACE_TREATY("peace_treaty", "peacetreaty", ModSoundEvents.PEACETREATY,
            "ui.toast.challenge_complete"),
    TRADE("trade", "trade", ModSoundEvents.TRADE,
            "entity.villager.yes"),
    TREATY("treaty", "treaty", ModSoundEvents.TREATY,
            "block.beacon.activate"),
    CHANGE_LEADER("change_leader", "changeleader", ModSoundEvents.CHANGELEADER,
            "entity.player.levelup"),
    ANNOUNCE("announce", "announce", ModSoundEvents.ANNOUNCE,
            "block.note_block.bell"),

    // These sounds have no bundled counterpart: "custom" falls back to
    // the vanilla default.
    LAW_APPROVED("law_approved", null, null, "block.bell.use"),
    LAW_REJECTED("law_rejected", null, null, "entity.villager.no"),
    LAW_DETAILS("law_details", null, null, "item.book.page_turn",
            Priority.CHATTER),
    MESSAGE_TICK("message_tick", null, null, "ui.button.click",
            Priority.CHATTER);

    // Playback priority of a sound; each level carries a quiet window in milliseconds.
    public enum Priority {
        /**
         * Each quiet window is a length of time in milliseconds; CHATTER has none.
         */
        CHATTER(0L),
        NORMAL(3_000L),
        HEADLINE(5_000L);

        private final long quietMillis;

        Priority(long quietMillis) {
            this.quietMillis = quietMillis;
        }

        /** The quiet window of this priority, in milliseconds. */
        public long quietMillis() {
            return quietMillis;
        }
    }

    /** Config key, e.g. {@code war_declare}. */
    private final String key;
    /** Bundled sound event name, or {@code null} for vanilla-only. */
    private final String customName;
    /** Bundled SoundEvent supplier, or {@code null} if this sound ships no track. */
    private final Supplier<SoundEvent> custom;
    /** Default vanilla sound id, e.g. {@code entity.wither.spawn}. */
    private final String defaultVanillaId;
    /** Playback priority of this sound. */
    private final Priority priority;
    /** The last id {@link #vanilla} warned about; each bad value is logged once, not per call. */
    private String warnedAbout;

    ModSound(
            String key,
            String customName,
            Supplier<SoundEvent> custom,
            String defaultVanillaId
    ) {
        this(key, customName, custom, defaultVanillaId, ModSound.Priority.NORMAL);
    }

    ModSound(
            String key,
            String customName,
            Supplier<SoundEvent> custom,
            String defaultVanillaId,
            Priority priority
    ) {
        this.key = key;
        this.customName = customName;
        this.custom = custom;
        this.defaultVanillaId = defaultVanillaId;
        this.priority = priority;
    }

    /** Playback priority of this sound. */
    public Priority priority() {
        return priority;
    }

    /** The config key for this sound. */
    public String key() {
        return key;
    }

    /** The default vanilla sound id. */
    public String defaultVanillaId() {
        return defaultVanillaId;
    }

    /**
     * The sound to play now - the bundled track in custom mode, otherwise the configured
     * vanilla sound; {@code null} when the config turns sound off or the id does not resolve.
     */
    public SoundEvent resolve() {
        CasusBelliConfig.SoundMode mode = CasusBelliConfig.soundMode();
        if (mode == CasusBelliConfig.SoundMode.NONE) {
            return null;
        }
        // A sound with no bundled track falls back to the vanilla sound even in custom mode.
        if (mode == CasusBelliConfig.SoundMode.CUSTOM && custom != null) {
            return custom.get();
        }
        return vanilla();
    }

    /** The id this sound currently plays, or {@code null} when sound is off. */
    public ResourceLocation currentId() {
        CasusBelliConfig.SoundMode mode = CasusBelliConfig.soundMode();
        if (mode == CasusBelliConfig.SoundMode.NONE) {
            return null;
        }
        if (mode == CasusBelliConfig.SoundMode.CUSTOM && customName != null) {
            return ResourceLocation.fromNamespaceAndPath("casusbelli", customName);
        }
        String id = CasusBelliConfig.vanillaSoundId(this);
        if (id == null || id.isBlank()) {
            return null;
        }
        // A malformed id gives null here without any warning; only vanilla() logs a warning.
        try {
            return ResourceLocation.parse(id);
        } catch (Exception malformed) {
            return null;
        }
    }

    /**
     * The vanilla sound this maps to. {@code null} - "no sound" - when the config names
     * no vanilla sound, or, with a one-time warning, when the id is invalid or unknown.
     */
    private SoundEvent vanilla() {
        String id = CasusBelliConfig.vanillaSoundId(this);
        if (id == null || id.isBlank()) {
            return null;
        }

        ResourceLocation location;
        try {
            location = ResourceLocation.parse(id);
        } catch (Exception malformed) {
            warn(id, "not a valid sound id");
            return null;
        }

        // If the id parses but is not registered, null comes back after a warning, so playback is
        // skipped.
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(location);
        if (sound == null) {
            warn(id, "no such sound in this game");
        }
        return sound;
    }

    /**
     * Only the last bad id is remembered, so if two bad values keep taking turns, each change logs
     * again.
     */
    private void warn(String id, String why) {
        if (id.equals(warnedAbout)) {
            return;
        }
        warnedAbout = id;
        CasusBelliMod.LOGGER.warn(
                "sounds.{} is set to '{}' - {}. That sound will not play.",
                key,
                id,
                why
        );
    }
}
