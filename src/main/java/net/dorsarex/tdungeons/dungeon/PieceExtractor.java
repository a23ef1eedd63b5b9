package net.dorsarex.tdungeons.dungeon;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Extracts the dungeon pieces bundled in the mod file
 * ({@code data/tdungeons/structures/dungeon_pieces/**}) to {@code config/tdungeons/pieces/}.
 *
 * <p>Files that already exist are left untouched.
 */
public final class PieceExtractor {
    
    private PieceExtractor() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Directory the bundled pieces are extracted to. */
    public static Path piecesDir() {
        return FMLPaths.CONFIGDIR.get().resolve("tdungeons").resolve("pieces");
    }

    /** Copies any bundled piece that is not on disk yet. */
    public static void extractDefaults() {
        // Any failure is logged instead of thrown, so startup continues with whatever was copied
        // before it.
        try {
            // The resolved path may lie inside the mod's own file system; Files.walk and
            // Files.copy work across file systems.
            Path source = ModList.get().getModFileById("tdungeons").getFile()
                    .findResource("data", "tdungeons", "structures", "dungeon_pieces");
            if (!Files.isDirectory(source)) {
                LOGGER.error("Bundled dungeon pieces folder not found in the mod file - nothing to extract.");
                return;
            }

            Path target = piecesDir();
            Files.createDirectories(target);

            int copied = 0;
            try (Stream<Path> walk = Files.walk(source)) {
                // Iterated as an Iterable rather than with forEach so the checked IOException from
                // copy can leave the loop body.
                for (Path file : (Iterable<Path>) walk::iterator) {
                    if (!Files.isRegularFile(file)
                            || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nbt")) {
                        continue;
                    }
                    // Keep the sub-path, lowercased.
                    String relative = source.relativize(file).toString()
                            .replace('\\', '/').toLowerCase(Locale.ROOT);
                    // Because paths are lowercased, two files that differ only in case share one
                    // target, and whichever is walked first wins.
                    Path out = target.resolve(relative);
                    if (Files.exists(out)) {
                        continue; // existing files are never overwritten
                    }
                    Files.createDirectories(out.getParent());
                    Files.copy(file, out);
                    copied++;
                }
            }
            if (copied > 0) {
                LOGGER.info("Extracted {} bundled dungeon piece(s) to {}", copied, target);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to extract bundled dungeon pieces", e);
        }
    }
}
