// Stand-in for Minecraft's LongTag: a long value in an NBT tree.
package net.minecraft.nbt;

/**
 * Each valueOf builds a new tag here, whereas the game reuses cached instances for small values.
 */
public final class LongTag implements Tag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public long getAsLong() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongTag tag && tag.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
