package net.dorsarex.tdungeons.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * One piece of the generated dungeon: its templates per theme, its size, the openings it can
 * connect through and its chest, beacon and spawn markers.
 */
public final class DungeonPiece {

    public enum Kind { ENTRANCE, ROOM, STAIR, DEADEND, BOSS }

    /**
     * An opening in one face of the piece, starting at ({@code x}, {@code y}, {@code z}) and
     * running {@code width} blocks along the wall: along X for a Z-facing wall, along Z otherwise.
     */
    public record Opening(Direction face, int x, int y, int z, int width) {

        /** X coordinate near the middle of the opening. */
        public int midX() {
            // For width 4 at x 2 this gives 3, the lower of the two middle blocks; for width 3 it
            // gives the centre block.
            return face.m_122434_() == Direction.Axis.Z ? x + (width - 1) / 2 : x;
        }

        /** Z coordinate near the middle of the opening. */
        public int midZ() {
            return face.m_122434_() == Direction.Axis.Z ? z : z + (width - 1) / 2;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The theme whose template is preferred when a requested theme is missing. */
    public static final String BASE_THEME = "variant";

    /** Template per theme. */
    private final Map<String, StructureTemplate> templatesByTheme;

    /** Themes already warned about, so a missing mapping warns once rather than per placement. */
    private final Set<String> warnedThemes = new HashSet<>();

    private final String name;
    private final Kind kind;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final List<Opening> openings;
    private final List<BlockPos> chestMarkers;
    private final List<BlockPos> beaconMarkers;
    private final List<BlockPos> spawnMarkers;

    public DungeonPiece(Map<String, StructureTemplate> templatesByTheme, String name, Kind kind, int sizeX, int sizeY,
                        int sizeZ, List<Opening> openings, List<BlockPos> chestMarkers,
                        List<BlockPos> beaconMarkers, List<BlockPos> spawnMarkers) {
        // Map.copyOf rejects null keys and values. An empty map makes template throw when it falls
        // back, since iterator().next() has nothing to return.
        this.templatesByTheme = Map.copyOf(templatesByTheme);
        this.name = name;
        this.kind = kind;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.openings = List.copyOf(openings);
        this.chestMarkers = List.copyOf(chestMarkers);
        this.beaconMarkers = List.copyOf(beaconMarkers);
        this.spawnMarkers = List.copyOf(spawnMarkers);
    }

    /**
     * The template for {@code theme}.
     *
     * <p>A piece that lacks the theme falls back to {@link #BASE_THEME}, or to any template it
     * has, and logs a warning once per missing theme.</p>
     */
    public StructureTemplate template(String theme) {
        StructureTemplate exact = templatesByTheme.get(theme);
        if (exact != null) {
            return exact;
        }

        StructureTemplate fallback = templatesByTheme.get(BASE_THEME);
        if (fallback == null) {
            // Map.copyOf has unspecified iteration order, so which template is picked here is not
            // fixed.
            fallback = templatesByTheme.values().iterator().next();
        }

        // add returns true only the first time a theme is seen.
        if (warnedThemes.add(theme)) {
            LOGGER.warn("Dungeon piece {} has no '{}' theme - using another theme's template.", name, theme);
        }

        return fallback;
    }

    /** Themes this piece can be printed in without the fallback. */
    public Set<String> themes() {
        // A key set of an unmodifiable map, so callers cannot change it.
        return templatesByTheme.keySet();
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public List<Opening> getOpenings() {
        return openings;
    }

    public List<BlockPos> getChestMarkers() {
        return chestMarkers;
    }

    public List<BlockPos> getBeaconMarkers() {
        return beaconMarkers;
    }

    public List<BlockPos> getSpawnMarkers() {
        return spawnMarkers;
    }

    /**
     * The marker positions rotated into the space of the template placed with
     * {@code rotation}.
     */
    public List<BlockPos> rotatedMarkers(List<BlockPos> markers, Rotation rotation) {
        // NONE or an empty list returns the given list itself; any other rotation returns a new
        // list. Y is never changed.
        if (rotation == Rotation.NONE || markers.isEmpty()) {
            return markers;
        }

        List<BlockPos> result = new ArrayList<>(markers.size());
        for (BlockPos m : markers) {
            int[] r = rotatePoint(m.m_123341_(), m.m_123343_(), rotation);
            result.add(new BlockPos(r[0], m.m_123342_(), r[1]));
        }
        return result;
    }

    /** The footprint of this piece once rotated. */
    public int rotatedSizeX(Rotation rotation) {
        // Quarter turns swap the X and Z extents; a 180 turn keeps them.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? sizeZ : sizeX;
    }

    public int rotatedSizeZ(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90 ? sizeX : sizeZ;
    }

    /** The openings rotated to match the template placed with {@code rotation}. */
    public List<Opening> rotatedOpenings(Rotation rotation) {
        if (rotation == Rotation.NONE) {
            return openings;
        }

        List<Opening> result = new ArrayList<>(openings.size());
        for (Opening o : openings) {
            boolean alongX = o.face().m_122434_() == Direction.Axis.Z;
            // x2 and z2 are the last block of the opening along its wall.
            int x2 = o.x() + (alongX ? o.width() - 1 : 0);
            int z2 = o.z() + (alongX ? 0 : o.width() - 1);

            // Rotate both ends of the opening and start the result at the lower corner.
            int[] a = rotatePoint(o.x(), o.z(), rotation);
            int[] b = rotatePoint(x2, z2, rotation);
            // The face turns with the piece and the width is unchanged. The min is needed because
            // rotation can reverse the run: under COUNTERCLOCKWISE_90 with sizeX 8, ends (2,0) and
            // (4,0) become (0,5) and (0,3), so the opening starts at z 3.
            result.add(new Opening(rotation.m_55954_(o.face()), Math.min(a[0], b[0]), o.y(),
                    Math.min(a[1], b[1]), o.width()));
        }
        return result;
    }

    private int[] rotatePoint(int x, int z, Rotation rotation) {
        return switch (rotation) {
            // Maps into the rotated footprint, whose X extent is sizeZ. With sizeX 8 and sizeZ 5,
            // clockwise corner (0,0) goes to (4,0) and corner (7,4) goes to (0,7).
            case CLOCKWISE_90 -> new int[]{sizeZ - 1 - z, x};
            case CLOCKWISE_180 -> new int[]{sizeX - 1 - x, sizeZ - 1 - z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, sizeX - 1 - x};
            default -> new int[]{x, z};
        };
    }
}
