/*
 * Checks how DungeonPieceLoader turns the structure files in the running server's pieces folder
 * into dungeon pieces. The tests copy bundled pieces, edit their NBT palette or block states to
 * change the doorway or the brick type, and write them under new file names before loading.
 * Because the folder belongs to the running server, each test restores it in a finally block.
 */
package net.dorsarex.tdungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dorsarex.tdungeons.TestHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PieceLoaderTest {
    /** The running server's pieces folder, filled at its start. */
    private static Path pieces() {
        TestHost.server();
        return PieceExtractor.piecesDir();
    }

    private static CompoundTag bundled(String name) throws IOException {
        // The file is read again on each call, so every caller gets its own tag to edit.
        return NbtIo.readCompressed(pieces().resolve(name));
    }

    /** Puts the named block at x, y, z of a structure tag. */
    private static void setBlock(CompoundTag piece, int x, int y, int z, String block) {
        ListTag palette = piece.m_128437_("palette", Tag.TAG_COMPOUND);
        // Finds the first palette entry with this Name. If there is none, a bare entry holding
        // only Name is appended, and its index is the old palette size, for example 3 for a
        // palette of three.
        int state = 0;
        while (state < palette.size() && !palette.m_128728_(state).m_128461_("Name").equals(block)) state++;
        if (state == palette.size()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Name", StringTag.valueOf(block));
            palette.add(entry);
        }
        // Every block entry at exactly x, y, z is pointed at that palette index. If no entry is
        // listed there, only the palette changes.
        for (Tag t : piece.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            ListTag pos = ((CompoundTag) t).m_128437_("pos", Tag.TAG_INT);
            if (pos.m_128763_(0) == x && pos.m_128763_(1) == y && pos.m_128763_(2) == z) ((CompoundTag) t).m_128405_("state", state);
        }
    }

    private static Map<String, DungeonPiece> load() {
        // Collectors.toMap throws IllegalStateException if two loaded pieces share a name.
        return DungeonPieceLoader.load(TestHost.server()).pieces().stream()
                .collect(Collectors.toMap(DungeonPiece::getName, Function.identity()));
    }

    @Test
    void doorwayScanAndNamesDecideWhatLoads() throws IOException {
        CompoundTag hall = bundled("deadend.nbt");
        NbtIo.writeCompressed(hall, pieces().resolve("hall_ns_16-16-16.nbt"));
        CompoundTag hallDark = bundled("deadend.nbt");
        // A single stone brick block at 8, 6, 0 is enough to keep hall_dark from loading.
        setBlock(hallDark, 8, 6, 0, "minecraft:stone_bricks");
        NbtIo.writeCompressed(hallDark, pieces().resolve("hall_dark.nbt"));
        CompoundTag narrow = bundled("deadend.nbt");
        // A 3 by 3 wall over x 7 to 9 and y 5 to 7 at z 0 also keeps narrow from loading.
        for (int x = 7; x <= 9; x++) for (int y = 5; y <= 7; y++) setBlock(narrow, x, y, 0, "minecraft:stone_bricks");
        NbtIo.writeCompressed(narrow, pieces().resolve("narrow.nbt"));
        CompoundTag stepped = bundled("deadend.nbt");
        // Columns x 8 and 9 are opened at y 4 and closed at y 7, which moves their gap one block
        // down.
        for (int x = 8; x <= 9; x++) {
            setBlock(stepped, x, 4, 0, "minecraft:air");
            setBlock(stepped, x, 7, 0, "minecraft:stone_bricks");
        }
        NbtIo.writeCompressed(stepped, pieces().resolve("stepped.nbt"));
        // Cleanup runs in finally, so the four extra files do not stay in the shared folder after
        // a failed assertion.
        try {
            Map<String, DungeonPiece> pieces = load();
            // "hall_ns_16-16-16" is the variant file of buildpart "hall"; the name's faces do not override the scan.
            DungeonPiece loaded = pieces.get("hall");
            assertEquals(Set.of("variant"), loaded.themes());
            assertEquals(List.of(new DungeonPiece.Opening(Direction.NORTH, 6, 5, 0, 4)), loaded.getOpenings());
            assertEquals(DungeonPiece.Kind.DEADEND, loaded.getKind());
            assertTrue(!pieces.containsKey("hall_dark") && !pieces.containsKey("narrow"), pieces.keySet().toString());
            // Two flat columns and two a step lower still make one doorway.
            assertEquals(List.of(new DungeonPiece.Opening(Direction.NORTH, 6, 4, 0, 4)), pieces.get("stepped").getOpenings());
            // A doorway of odd width is placed by its centre block.
            assertEquals(7, new DungeonPiece.Opening(Direction.NORTH, 6, 5, 0, 3).midX());
        } finally {
            for (String name : List.of("hall_ns_16-16-16.nbt", "hall_dark.nbt", "narrow.nbt", "stepped.nbt")) Files.delete(pieces().resolve(name));
        }
    }

    @Test
    void themedPiecesDroppedInTheFolderBuildTheNextDungeon() throws IOException {
        List<String> names = List.of("boss", "deadend", "entrance", "room", "stair");
        for (String name : names) {
            CompoundTag piece = bundled(name + ".nbt");
            ListTag palette = piece.m_128437_("palette", Tag.TAG_COMPOUND);
            for (int i = 0; i < palette.size(); i++) {
                if (palette.m_128728_(i).m_128461_("Name").equals("minecraft:stone_bricks")) {
                    palette.m_128728_(i).m_128359_("Name", "minecraft:mossy_stone_bricks");
                }
            }
            NbtIo.writeCompressed(piece, pieces().resolve(name + "_mossy.nbt"));
            // Moving each original aside as .bak leaves only the mossy copies, so themes lists
            // mossy alone and generation can use nothing else.
            Files.move(pieces().resolve(name + ".nbt"), pieces().resolve(name + ".bak"));
        }
        try {
            assertEquals(List.of("mossy"), DungeonPieceLoader.load(TestHost.server()).themes());
            TestHost.generate("1 1 0 mossy 1800 0 1800");
            BlockPos spawn = TestHost.entry("mossy").floorSpawns.get(1);
            // The block reached from the second recorded floor spawn must be mossy stone bricks,
            // which shows the dungeon was built from the copies.
            assertTrue(TestHost.dungeon().m_8055_(spawn.m_6625_(3)).m_60713_(Blocks.MOSSY_STONE_BRICKS));
        } finally {
            // Deleting the copies and moving the originals back restores the bundled set for later
            // tests.
            for (String name : names) {
                Files.delete(pieces().resolve(name + "_mossy.nbt"));
                Files.move(pieces().resolve(name + ".bak"), pieces().resolve(name + ".nbt"));
            }
        }
    }
}
