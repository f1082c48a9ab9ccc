// Stand-in for Minecraft's IntArrayTag: an array of ints in an NBT tree.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Copies the array on the way in and out here, so outside edits never reach the tag; the game
 * shares the array.
 */
public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = value.clone();
    }

    public int[] getAsIntArray() {
        return value.clone();
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
