// Stand-in for Minecraft's CompoundTag: named NBT values, read with the game's defaults for missing keys.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keys keep insertion order here, where the game's map has no set order, so getAllKeys may list
 * keys in a different order.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Stores {@code value} under {@code key}; returns the tag it replaced, or null. */
    public Tag put(String key, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /** Stored as an int array of four. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** True when {@code key} holds a tag of {@code type}; 99 accepts any number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        // Only byte, int and long count as numbers here; the game also counts short, float and
        // double tags.
        if (type == TAG_ANY_NUMERIC) {
            return tag instanceof ByteTag || tag instanceof IntTag || tag instanceof LongTag;
        }
        return tag.getId() == type;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) {
            throw new IllegalArgumentException("No UUID stored under " + key);
        }
        int[] ints = ((IntArrayTag) tags.get(key)).getAsIntArray();
        long most = ((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL);
        long least = ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    public byte getByte(String key) {
        return (byte) number(key);
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public int getInt(String key) {
        return (int) number(key);
    }

    public long getLong(String key) {
        return number(key);
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    /**
     * Returns a copy here, so edits do not reach the stored tag, while the game returns the stored
     * array itself.
     */
    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0];
    }

    /** The stored compound, or a new empty one (not stored) when there is none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The stored list when it is empty or holds {@code type} elements, else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    private long number(String key) {
        Tag tag = tags.get(key);
        if (tag instanceof ByteTag b) {
            return b.getAsByte();
        }
        if (tag instanceof IntTag i) {
            return i.getAsInt();
        }
        if (tag instanceof LongTag l) {
            return l.getAsLong();
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
