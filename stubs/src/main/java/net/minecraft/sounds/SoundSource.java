// Stand-in for Minecraft's sound channels.
package net.minecraft.sounds;

/**
 * Minecraft has more channels.
 */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    PLAYERS
}
