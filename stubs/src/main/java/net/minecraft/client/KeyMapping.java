// Stand-in for the game's key mapping: a named key whose presses are counted until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every mapping registered through RegisterKeyMappingsEvent; Minecraft.pressKey searches it. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final KeyConflictContext conflictContext;
    private final int keyCode;
    private final String category;
    private int clickCount;

    /**
     * The constructor leaves ALL alone, unlike Minecraft, whose constructor registers each mapping
     * itself.
     */
    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True once for each press not consumed yet. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Minecraft.pressKey: the key with this GLFW code was pressed; counts a click where the context allows. */
    static void press(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode && mapping.conflictContext.isActive()) {
                mapping.clickCount++;
            }
        }
    }
}
