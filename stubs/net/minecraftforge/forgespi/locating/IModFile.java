// Stand-in for Forge's IModFile: a loaded mod file (jar or classes folder).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** Resolves a path inside the mod file. */
    Path findResource(String... path);

    Path getFilePath();
}
