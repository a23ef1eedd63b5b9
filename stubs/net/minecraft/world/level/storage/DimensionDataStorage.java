// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData, kept as <name>.dat files in its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = dataFolder.resolve(name + ".dat");
        T data;
        try {
            // Read errors are thrown here; Minecraft logs them and falls back to a new instance
            // from create, and it also runs data fixers.
            data = Files.exists(file) ? load.apply(NbtIo.readCompressed(file).m_128469_("data")) : create.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("data", data.m_7176_(new CompoundTag()));
            // The DataVersion is fixed; Minecraft writes the running game's data version.
            tag.m_128405_("DataVersion", 3465);
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(tag, dataFolder.resolve(name + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
