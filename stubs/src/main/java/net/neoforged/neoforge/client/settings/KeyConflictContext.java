// Stand-in for NeoForge's key conflict contexts (when a key mapping may fire).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * NeoForge also has UNIVERSAL and GUI.
 */
public enum KeyConflictContext {
    /** Only while no screen is open. */
    IN_GAME;

    public boolean isActive() {
        return Minecraft.getInstance().screen == null;
    }
}
