// Stand-in for Minecraft's per-level data storage: <world>/data/<name>.dat, loaded once, written when dirty.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            // Unlike the game, the stored compound is not upgraded by data version, and the
            // deserializer gets an empty registry lookup rather than the world's.
            data = Files.exists(file)
                    ? factory.deserializer().apply(NbtIo.read(file).getCompound("data"), HolderLookup.Provider.EMPTY)
                    : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", entry.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            NbtIo.write(root, folder.resolve(entry.getKey() + ".dat"));
            entry.getValue().setDirty(false);
        }
    }
}
