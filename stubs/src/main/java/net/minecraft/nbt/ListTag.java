// Stand-in for Minecraft's ListTag: an NBT list whose elements all have one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The type id of the elements; 0 while the list is empty. */
    public byte getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // Lets the only element be replaced by one of another type here; the game refuses that,
        // since a list that is not empty keeps its element type.
        checkType(tag, list.size() == 1);
        Tag old = list.set(index, tag);
        type = tag.getId();
        return old;
    }

    /** Adds a tag; one of another type than the elements already held is refused. */
    @Override
    public void add(int index, Tag tag) {
        checkType(tag, list.isEmpty());
        list.add(index, tag);
        type = tag.getId();
    }

    @Override
    public Tag remove(int index) {
        Tag removed = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound
                ? compound : new CompoundTag();
    }

    public String getString(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag string
                ? string.getAsString() : "";
    }

    private void checkType(Tag tag, boolean free) {
        if (tag == null || tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Invalid NBT list element");
        }
        if (!free && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId()
                    + " to list of " + type);
        }
    }
}
