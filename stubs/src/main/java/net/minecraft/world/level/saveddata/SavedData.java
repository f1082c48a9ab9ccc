// Stand-in for Minecraft's saved data: a value written to the world's data folder when dirty.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** How to make the value fresh, and how to read it back from its file. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
