// Stand-in for Forge's ModList: the loaded mods and their files.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the host for each loaded mod: its id and the jar or folder holding it. */
    public void addModFile(String modId, Path location) {
        Path root;
        try {
            if (Files.isDirectory(location)) {
                root = location;
            } else {
                FileSystem jar = FileSystems.newFileSystem(location);
                root = jar.getPath("/");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IModFile file = new IModFile() {
            @Override
            public Path findResource(String... path) {
                Path resolved = root;
                for (String part : path) resolved = resolved.resolve(part);
                return resolved;
            }

            @Override
            public Path getFilePath() {
                return location;
            }
        };
        // Each info here only wraps the file; Forge's IModFileInfo also carries the mod's
        // metadata, such as its mods and their versions.
        files.put(modId, () -> file);
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Collection<IModFileInfo> getModFiles() {
        return files.values();
    }
}
