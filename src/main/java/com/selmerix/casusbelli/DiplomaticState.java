package com.selmerix.casusbelli;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Estados diplomáticos do jogo, do mais amistoso ao mais hostil.
 */
public enum DiplomaticState {
    /** Aliança. */
    ALIANCA("alliance", ChatFormatting.AQUA, BossEvent.BossBarColor.BLUE),
    /** Paz. */
    PAZ("peace", ChatFormatting.GREEN, BossEvent.BossBarColor.GREEN),
    /** Alguém está pressionando, mas a guerra ainda não começou. */
    TENSO("tension", ChatFormatting.YELLOW, BossEvent.BossBarColor.YELLOW),
    /** Alguém está pressionando muito, mas a guerra ainda não começou. */
    GUERRA_IMINENTE("imminent_war", ChatFormatting.GOLD, BossEvent.BossBarColor.YELLOW),
    /** Guerra total. */
    GUERRA("war", ChatFormatting.RED, BossEvent.BossBarColor.RED);

    /**
     * The key picks the translation entries "casusbelli.state.<key>" and
     * "casusbelli.bossbar.<key>", so renaming it breaks both labels.
     */
    private final String key;
    private final ChatFormatting color;
    private final BossEvent.BossBarColor barColor;

    DiplomaticState(String key, ChatFormatting color, BossEvent.BossBarColor barColor) {
        this.key = key;
        this.color = color;
        this.barColor = barColor;
    }

    public ChatFormatting color() {
        return color;
    }

    /** Cor que a boss bar pública usa para este estado. */
    public BossEvent.BossBarColor barColor() {
        return barColor;
    }

    /** Rótulo a mostrar ao jogador. */
    public Component display() {
        return Component.translatable("casusbelli.state." + key).withStyle(color);
    }

    /** Texto da boss bar pública. */
    public Component barText() {
        return Component.translatable("casusbelli.bossbar." + key)
                .withStyle(color, ChatFormatting.BOLD);
    }

    public boolean isAtWar() {
        return this == GUERRA;
    }

    public boolean isAllied() {
        return this == ALIANCA;
    }

    /** Lê por nome com fallback Paz. */
    public static DiplomaticState byName(String name) {
        // Null, unknown or blank names all resolve to PAZ, so a corrupt saved state reads as peace
        // rather than failing.
        if (name != null) {
            for (DiplomaticState s : values()) {
                // Matching uses the constant name, not the key: "guerra" finds GUERRA but "war"
                // falls back to PAZ.
                if (s.name().equalsIgnoreCase(name)) {
                    return s;
                }
            }
        }
        return PAZ;
    }
}
