package net.dorsarex.tdungeons.dungeon;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Loads the dungeon piece schematics from the pieces folder (see {@link PieceExtractor}).
 *
 * <p>A piece is a <em>buildpart</em>: it may have one template per theme. The theme is the file name's
 * suffix after the last underscore ({@code room_stone} is buildpart {@code room}, theme {@code stone}); a file
 * without a suffix, or one named in the {@code type_faces_x-y-z} form, is the buildpart's {@code variant} file.
 *
 * <p>Sizes are fixed per buildpart: a themed file whose block size differs from the reference file is dropped.
 */
public final class DungeonPieceLoader {

    private DungeonPieceLoader() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int CELL = 16;

    /** The loaded pieces plus the sorted list of theme codes they offer. */
    public record PieceSet(List<DungeonPiece> pieces, List<String> themes) {
        public static PieceSet empty() {
            return new PieceSet(List.of(), List.of());
        }
    }

    /** One loaded piece file: its name, raw NBT (door scanning) and structure template. */
    private record LoadedFile(String fileName, CompoundTag tag, StructureTemplate template) {}

    /**
     * Scans the pieces folder (writing defaults first if it is empty, see {@link PieceExtractor}),
     * loads every {@code .nbt} piece and scans each one's size and doorway layout.
     *
     * <p>Files are grouped by buildpart. One file per group is picked as the reference (see
     * {@link #pickAuthority}); themed files whose size or doorway positions differ from it are dropped
     * with a warning. Returns an empty set if no piece files are found.
     */
    public static PieceSet load(MinecraftServer server) {
        Path dir = PieceExtractor.piecesDir();
        List<Path> files = listNbtFiles(dir);
        if (files.isEmpty()) {
            // Defaults are written only when no piece file exists at all; a single existing file
            // prevents extraction.
            PieceExtractor.extractDefaults();
            files = listNbtFiles(dir);
        }
        if (files.isEmpty()) {
            LOGGER.error("No dungeon piece schematics found in {}", dir);
            return PieceSet.empty();
        }

        HolderLookup.RegistryLookup<Block> lookup =
                server.m_206579_().m_175515_(Registries.f_256747_).m_255303_();

        // buildpart-name -> (theme -> loaded template). TreeMap keeps everything alphabetical.
        Map<String, Map<String, LoadedFile>> byBuildpart = new TreeMap<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            // strip the ".nbt" extension
            name = name.substring(0, name.length() - ".nbt".length()).toLowerCase(Locale.ROOT);
            try {
                CompoundTag tag;
                try (InputStream stream = Files.newInputStream(file)) {
                    tag = NbtIo.m_128939_(stream);
                }
                StructureTemplate template = new StructureTemplate();
                template.m_246595_(lookup, tag);

                String[] parts = splitName(name);
                // putIfAbsent keeps the first file seen for a buildpart and theme.
                LoadedFile previous = byBuildpart
                        .computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .putIfAbsent(parts[1], new LoadedFile(name, tag, template));
                if (previous != null) {
                    LOGGER.warn("Duplicate dungeon piece {} for theme '{}' - keeping {} and ignoring {}.",
                            parts[0], parts[1], previous.fileName(), name);
                }
            } catch (Exception e) {
                // A file that fails to read or parse is skipped, and the remaining files still
                // load.
                LOGGER.error("Failed to load dungeon piece {}", file, e);
            }
        }

        List<DungeonPiece> pieces = new ArrayList<>();
        // sorted theme codes
        Set<String> themes = new TreeSet<>();
        for (Map.Entry<String, Map<String, LoadedFile>> group : byBuildpart.entrySet()) {
            String buildpart = group.getKey();
            Map<String, LoadedFile> byTheme = group.getValue();

            // The reference file decides the buildpart's size and doorways.
            LoadedFile authority = pickAuthority(byTheme, lookup);
            int[] size = readSize(authority.tag());
            List<DungeonPiece.Opening> refOpenings =
                    byTheme.size() > 1 ? scanOpenings(authority.tag(), lookup, size[0], size[1], size[2]) : null;

            Map<String, StructureTemplate> templates = new HashMap<>();
            for (Map.Entry<String, LoadedFile> entry : byTheme.entrySet()) {
                int[] s = readSize(entry.getValue().tag());
                if (s[0] != size[0] || s[1] != size[1] || s[2] != size[2]) {
                    LOGGER.warn("Dungeon piece {} is {}x{}x{} but {} is {}x{}x{} - dropping theme '{}' for this piece.",
                            authority.fileName(), size[0], size[1], size[2], entry.getValue().fileName(),
                            s[0], s[1], s[2], entry.getKey());
                    continue;
                }

                /*
                Even at the same size, a theme must have its doorways on the same faces and at the same
                positions as the reference file; otherwise the theme is dropped for this piece.
                */
                if (refOpenings != null && entry.getValue() != authority) {
                    // The reference file is excluded by identity in the condition above, so it is
                    // never compared with itself.
                    List<DungeonPiece.Opening> ops = scanOpenings(entry.getValue().tag(), lookup, size[0], size[1], size[2]);
                    // Both sides are sorted keys of face, middle and y, so order and width don't
                    // matter. Themes whose doorways differ only in width are kept.
                    if (!openingCenters(ops).equals(openingCenters(refOpenings))) {
                        LOGGER.warn("Dungeon piece {} has doorways [{}] but {} has [{}] - dropping theme '{}' for this piece.",
                                authority.fileName(), describeOpenings(refOpenings), entry.getValue().fileName(),
                                describeOpenings(ops), entry.getKey());
                        continue;
                    }
                }
                templates.put(entry.getKey(), entry.getValue().template());
            }

            // Size, markers and doorways come from the reference file alone; the other themes
            // contribute only their templates. If the reference file fails the footprint check in
            // parse, the whole buildpart is skipped, themes included.
            DungeonPiece piece = parse(buildpart, authority.fileName(), authority.tag(), templates, lookup);
            if (piece == null) {
                continue; // wrong size, already warned
            }
            if (piece.getOpenings().isEmpty()) {
                // a piece with no doorway can never be attached to anything
                LOGGER.warn("Dungeon piece {} has no detectable doorways - skipping.", piece.getName());
                continue;
            }
            pieces.add(piece);
            themes.addAll(piece.themes());
            LOGGER.info("Loaded dungeon piece {} ({}, {}x{}x{}, themes: {}, openings: {})",
                    piece.getName(), piece.getKind(), piece.getSizeX(), piece.getSizeY(), piece.getSizeZ(),
                    String.join(", ", new TreeSet<>(piece.themes())), describeOpenings(piece.getOpenings()));
        }
        LOGGER.info("Loaded {} dungeon buildpart(s) with {} theme(s): {}", pieces.size(),
                themes.size(), String.join(", ", themes));
        // A theme is listed only if some kept piece offers it.
        return new PieceSet(pieces, List.copyOf(themes));
    }

    /**
     * Picks the reference file (size and openings) among the themed variants of one buildpart.
     *
     * <p>Files are grouped by size and the largest group wins; on ties, the group holding the base
     * ({@code variant}) file wins. In that group the file with the fewest odd-width doorways wins,
     * taking the base file on ties.
     */
    private static LoadedFile pickAuthority(Map<String, LoadedFile> byTheme, HolderGetter<Block> blocks) {
        // LinkedHashMap keeps the groups in the theme order of byTheme, so on a size tie with no
        // base file, the group seen first wins.
        Map<String, List<Map.Entry<String, LoadedFile>>> bySize = new LinkedHashMap<>();
        for (Map.Entry<String, LoadedFile> entry : byTheme.entrySet()) {
            int[] s = readSize(entry.getValue().tag());
            // The key is the exact size, not the volume, so 16x8x32 and 32x8x16 fall into
            // different groups.
            bySize.computeIfAbsent(s[0] + "x" + s[1] + "x" + s[2], k -> new ArrayList<>()).add(entry);
        }
        List<Map.Entry<String, LoadedFile>> group = null;
        boolean groupHasBase = false;
        for (List<Map.Entry<String, LoadedFile>> candidate : bySize.values()) {
            // BASE_THEME is the theme splitName gives to a buildpart's base file.
            boolean hasBase = candidate.stream().anyMatch(e -> e.getKey().equals(DungeonPiece.BASE_THEME));
            if (group == null || candidate.size() > group.size()
                    || candidate.size() == group.size() && hasBase && !groupHasBase) {
                group = candidate;
                groupHasBase = hasBase;
            }
        }

        Map.Entry<String, LoadedFile> authority = null;
        int authorityOddDoorways = Integer.MAX_VALUE;
        for (Map.Entry<String, LoadedFile> entry : group) {
            int[] s = readSize(entry.getValue().tag());
            int oddDoorways = 0;
            for (DungeonPiece.Opening op : scanOpenings(entry.getValue().tag(), blocks, s[0], s[1], s[2])) {
                // Doorways of odd width count against a file.
                if (op.width() % 2 != 0) {
                    oddDoorways++;
                }
            }
            boolean isBase = entry.getKey().equals(DungeonPiece.BASE_THEME);
            // The strict comparison keeps the earlier file on a tie unless the later one is the
            // base file.
            if (authority == null || oddDoorways < authorityOddDoorways
                    || oddDoorways == authorityOddDoorways && isBase && !authority.getKey().equals(DungeonPiece.BASE_THEME)) {
                authority = entry;
                authorityOddDoorways = oddDoorways;
            }
        }
        // Every buildpart map holds at least one file, so a group and an authority are always
        // chosen.
        return authority.getValue();
    }

    /** A description that ignores the measured width. */
    private static List<String> openingCenters(List<DungeonPiece.Opening> openings) {
        List<String> keys = new ArrayList<>(openings.size());
        for (DungeonPiece.Opening o : openings) {
            keys.add(o.face().m_122433_() + "@" + o.midX() + "," + o.y() + "," + o.midZ());
        }
        Collections.sort(keys);
        return keys;
    }

    /** Recursively lists the {@code .nbt} files under the pieces folder. */
    private static List<Path> listNbtFiles(Path dir) {
        // A missing folder gives an empty list, which makes load write the defaults.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorting keeps the load order, and which duplicate wins, the same on every run. A
            // failed walk also returns an empty list.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nbt"))
                    .sorted()
                    .toList();
        } catch (Exception e) {
            LOGGER.error("Failed to scan dungeon pieces folder {}", dir, e);
            return List.of();
        }
    }

    /** Splits a file name into buildpart and theme; a name in the {@link #NAME_PATTERN} form, or one
     *  with no theme suffix, is the buildpart's {@code variant} file. */
    private static String[] splitName(String name) {
        Matcher m = NAME_PATTERN.matcher(name);
        // This check must come first; otherwise "room_ns_16-8-16" would split at its last
        // underscore into theme "16-8-16".
        if (m.matches()) {
            return new String[] {m.group(1), DungeonPiece.BASE_THEME};
        }
        int idx = name.lastIndexOf('_');
        // idx > 0 stops a leading underscore from giving an empty buildpart, and the length check
        // stops a trailing one from giving an empty theme. Both "_x" and "room_" are variant files
        // under their full names, while "room_stone" gives room and stone.
        return idx > 0 && idx != name.length() - 1
                ? new String[] {name.substring(0, idx), name.substring(idx + 1)}
                : new String[] {name, DungeonPiece.BASE_THEME};
    }

    private static int[] readSize(CompoundTag tag) {
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        return new int[] {sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)};
    }

    private static String describeOpenings(List<DungeonPiece.Opening> openings) {
        StringBuilder sb = new StringBuilder();
        for (DungeonPiece.Opening o : openings) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o.face().m_122433_()).append('@')
                    .append(o.x()).append(',').append(o.y()).append(',').append(o.z())
                    .append("(w").append(o.width()).append(')');
        }
        return sb.toString();
    }

    // --- name parsing: type_faces_sizeX-sizeY-sizeZ ----------------------------------------

    /** {@code type_faces_x-y-z}: piece type, doorway face letters (n, s, e, w) and declared size. */
    private static final Pattern NAME_PATTERN = Pattern.compile("^([a-z0-9]+?)_([nsew]+)_(\\d+)-(\\d+)-(\\d+)$");

    /** The parts of a piece name; {@link #parseName} returns null if the name doesn't match {@link #NAME_PATTERN}. */
    private record NameInfo(String type, Set<Direction> declaredFaces, int nx, int ny, int nz) {}

    private static NameInfo parseName(String name) {
        Matcher m = NAME_PATTERN.matcher(name.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        Set<Direction> faces = EnumSet.noneOf(Direction.class);
        for (char c : m.group(2).toCharArray()) {
            switch (c) {
                case 'n' -> faces.add(Direction.NORTH);
                case 's' -> faces.add(Direction.SOUTH);
                case 'e' -> faces.add(Direction.EAST);
                // NAME_PATTERN admits only n, s, e and w, so the default case is always 'w'. A
                // repeated letter such as "nn" adds its face once.
                default -> faces.add(Direction.WEST);
            }
        }
        return new NameInfo(m.group(1), faces, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)));
    }

    /**
     * Parses one piece: its size, the markers, its doorways, and its kind.
     */
    private static DungeonPiece parse(String name, String fileName, CompoundTag tag,
                                      Map<String, StructureTemplate> templates, HolderGetter<Block> blocks) {
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        int sx = sizeTag.m_128763_(0);
        int sy = sizeTag.m_128763_(1);
        int sz = sizeTag.m_128763_(2);
        // Only the footprint must be whole cells of 16; the height may be any positive value. For
        // example, 32x10x16 passes but 24x8x16 does not.
        if (sx <= 0 || sy <= 0 || sz <= 0 || sx % CELL != 0 || sz % CELL != 0) {
            LOGGER.warn("Dungeon piece {} has size {}x{}x{} whose footprint is not a multiple of {} - skipping.",
                    name, sx, sy, sz, CELL);
            return null;
        }

        // palette indices of the chest, beacon and spawn (bedrock) markers
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        boolean[] isChest = new boolean[palette.size()];
        boolean[] isBeacon = new boolean[palette.size()];
        boolean[] isSpawn = new boolean[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            // Markers are matched on block name only, so a chest, beacon or bedrock in any block
            // state counts.
            String block = palette.m_128728_(i).m_128461_("Name");
            isChest[i] = block.equals("minecraft:chest");
            isBeacon[i] = block.equals("minecraft:beacon");
            isSpawn[i] = block.equals("minecraft:bedrock");
        }

        List<BlockPos> chestMarkers = new ArrayList<>();
        List<BlockPos> beaconMarkers = new ArrayList<>();
        List<BlockPos> spawnMarkers = new ArrayList<>();

        for (Tag t : tag.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
            int state = block.m_128451_("state");
            int px = pos.m_128763_(0);
            int py = pos.m_128763_(1);
            int pz = pos.m_128763_(2);

            if (isChest[state]) {
                chestMarkers.add(new BlockPos(px, py, pz));
            } else if (isBeacon[state]) {
                beaconMarkers.add(new BlockPos(px, py, pz));
            } else if (isSpawn[state]) {
                spawnMarkers.add(new BlockPos(px, py, pz));
            }
        }

        List<DungeonPiece.Opening> openings = scanOpenings(tag, blocks, sx, sy, sz);
        NameInfo info = parseName(fileName);
        if (info != null) {
            // The name is only checked against the NBT and the scan; a mismatch warns but never
            // changes the piece.
            if (info.nx() != sx || info.ny() != sy || info.nz() != sz) {
                LOGGER.warn("Dungeon piece {}: name declares size {}x{}x{} but NBT is {}x{}x{} - trusting the NBT.",
                        name, info.nx(), info.ny(), info.nz(), sx, sy, sz);
            }
            Set<Direction> scannedFaces = EnumSet.noneOf(Direction.class);
            for (DungeonPiece.Opening o : openings) {
                scannedFaces.add(o.face());
            }
            if (!scannedFaces.equals(info.declaredFaces())) {
                LOGGER.warn("Dungeon piece {}: name declares doorway faces {} but scan found {} - trusting the scan.",
                        name, info.declaredFaces(), scannedFaces);
            }
        }

        return new DungeonPiece(templates, name, classify(name, sy, openings),
                sx, sy, sz, openings, chestMarkers, beaconMarkers, spawnMarkers);
    }

    /**
     * Scans the four side faces for openings: runs of at least two columns that are open at head
     * height (flat or above a one-block step), have a lintel above and include at least one flat column.
     */
    private static List<DungeonPiece.Opening> scanOpenings(
            CompoundTag tag, HolderGetter<Block> blocks, int sx, int sy, int sz) {
        // palette entry -> open space? (air, structure void, or no collision shape)
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        boolean[] openState = new boolean[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.m_128728_(i);
            String block = entry.m_128461_("Name");
            if (block.equals("minecraft:air") || block.equals("minecraft:cave_air")
                    || block.equals("minecraft:structure_void")) {
                openState[i] = true;
            } else {
                try {
                    openState[i] = NbtUtils.m_247651_(blocks, entry)
                            .m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
                            .m_83281_();
                } catch (Exception e) {
                    // A palette entry whose state cannot be read counts as solid.
                    openState[i] = false;
                }
            }
        }
        boolean[] solid = new boolean[sx * sy * sz];
        for (Tag t : tag.m_128437_("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            ListTag p = block.m_128437_("pos", Tag.TAG_INT);
            // Cells absent from the blocks list stay false and count as open.
            solid[index(sx, sy, p.m_128763_(0), p.m_128763_(1), p.m_128763_(2))] = !openState[block.m_128451_("state")];
        }

        Scan scan = new Scan(solid, sx, sy, sz);
        List<DungeonPiece.Opening> openings = new ArrayList<>();
        // North and south run along x at z = 0 and z = sz - 1; west and east run along z at x = 0
        // and x = sx - 1.
        scanFace(scan, openings, Direction.NORTH, sx, sy, true, 0);
        scanFace(scan, openings, Direction.SOUTH, sx, sy, true, sz - 1);
        scanFace(scan, openings, Direction.WEST, sz, sy, false, 0);
        scanFace(scan, openings, Direction.EAST, sz, sy, false, sx - 1);
        return openings;
    }

    /** Voxel queries shared by the opening scans; {@code alongX} scans run over x at a fixed z. */
    private record Scan(boolean[] solid, int sx, int sy, int sz) {

        /** A flat doorway column: two open cells above a solid floor cell, with a lintel above. */
        boolean directColumn(int a, int y, int fixed, boolean alongX) {
            return open(a, y, fixed, alongX) && open(a, y + 1, fixed, alongX)
                    && !open(a, y - 1, fixed, alongX) && hasLintel(a, y, fixed, alongX);
        }

        /** A stepped doorway column: a solid step at {@code y} with two open cells above it and a lintel. */
        boolean steppedColumn(int a, int y, int fixed, boolean alongX) {
            return !open(a, y, fixed, alongX) && open(a, y + 1, fixed, alongX)
                    && open(a, y + 2, fixed, alongX) && hasLintel(a, y, fixed, alongX);
        }

        /** True if the column has a solid cell between {@code y + 2} and {@code y + 7}. */
        boolean hasLintel(int a, int y, int fixed, boolean alongX) {
            // The search stops at the top of the piece, so a gap that is open to the top with no
            // solid cell in range is not a doorway. For a stepped column y + 2 is open by
            // definition, so its lintel starts at y + 3.
            for (int above = y + 2; above <= y + 7 && above < sy; above++) {
                if (!open(a, above, fixed, alongX)) {
                    return true;
                }
            }
            return false;
        }

        boolean open(int a, int y, int fixed, boolean alongX) {
            int len = alongX ? sx : sz;
            // Positions past either end of the face count as not open, so a run never extends
            // beyond an edge. y is not checked here; callers keep it between 0 and sy - 1.
            if (a < 0 || a >= len) {
                return false;
            }
            return alongX ? !solid[index(sx, sy, a, y, fixed)] : !solid[index(sx, sy, fixed, y, a)];
        }
    }

    /** Walks one face row by row and records runs of doorway columns as openings. */
    private static void scanFace(Scan scan, List<DungeonPiece.Opening> out,
                                 Direction face, int len, int sy, boolean alongX, int fixed) {
        // Columns already part of an opening are skipped up to the top of its two-cell gap.
        int[] claimedUntil = new int[len];
        Arrays.fill(claimedUntil, -1);
        // Starting at y = 1 means the floor cell y - 1 exists. Stopping while y + 2 < sy keeps y +
        // 1 and y + 2 inside the piece, since open() only bounds the horizontal coordinate. A
        // piece under four blocks tall has no rows to scan.
        for (int y = 1; y + 2 < sy; y++) {
            int runStart = -1;
            boolean runHasDirect = false; // any flat column in the run?
            // The extra pass at a == len is never available, so it closes a run that reaches the
            // far edge of the face.
            for (int a = 0; a <= len; a++) {
                boolean available = a < len && y > claimedUntil[a];
                boolean direct = available && scan.directColumn(a, y, fixed, alongX);
                boolean open = direct || available && scan.steppedColumn(a, y, fixed, alongX);
                if (open) {
                    if (runStart < 0) {
                        runStart = a;
                        runHasDirect = direct;
                    } else {
                        runHasDirect |= direct;
                    }
                } else {
                    if (runStart >= 0) {
                        // For example, open columns 5, 6 and 7 close at a = 8, giving runStart 5
                        // and width 3.
                        int width = a - runStart;
                        // a doorway needs at least two columns and at least one flat column
                        if (width >= 2 && runHasDirect) {
                            out.add(alongX
                                    ? new DungeonPiece.Opening(face, runStart, y, fixed, width)
                                    : new DungeonPiece.Opening(face, fixed, y, runStart, width));
                            for (int c = runStart; c < a; c++) {
                                // Claiming up to y + 2 keeps the same gap from being found again
                                // higher up. A stepped column at y is solid at y and open at y + 1
                                // and y + 2, so at y + 1 it would also pass as a flat column.
                                claimedUntil[c] = y + 2;
                            }
                        }
                    }
                    runStart = -1;
                }
            }
        }
    }

    private static int index(int sx, int sy, int x, int y, int z) {
        // Cells are stored x fastest, then y, then z. For a 16x8x16 piece, the cell (x=3, y=2,
        // z=1) lands at (1*8+2)*16+3 = 163.
        return (z * sy + y) * sx + x;
    }

    private static DungeonPiece.Kind classify(String name, int sy, List<DungeonPiece.Opening> openings) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Order matters here. A name prefix decides first, so an entrance or boss with one doorway
        // keeps its kind. Otherwise a single doorway makes a dead end even without the prefix, and
        // a height over one cell (for example 32) makes a stair.
        if (lower.startsWith("entrance")) {
            return DungeonPiece.Kind.ENTRANCE;
        }
        if (lower.startsWith("boss")) {
            return DungeonPiece.Kind.BOSS;
        }
        if (lower.startsWith("deadend") || openings.size() == 1) {
            return DungeonPiece.Kind.DEADEND;
        }
        if (lower.startsWith("stair") || sy > CELL) {
            return DungeonPiece.Kind.STAIR;
        }
        return DungeonPiece.Kind.ROOM;
    }
}
