// Stand-in for Minecraft's ByteTag: a byte value in an NBT tree.
package net.minecraft.nbt;

/**
 * Each valueOf builds a new tag here, whereas the game hands out cached instances.
 */
public final class ByteTag implements Tag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public byte getAsByte() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteTag tag && tag.value == value;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }
}
