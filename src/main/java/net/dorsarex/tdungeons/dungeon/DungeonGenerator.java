package net.dorsarex.tdungeons.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorsarex.tdungeons.TDungeonsGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Procedural dungeon layout and generation.
 *
 * <p>Pieces are laid out on an 8-block occupancy grid; connectors are keyed by the packed
 * coordinate of the block just outside their doorway. The layout grows from an entrance on the
 * top floor, then boss rooms and one entrance per floor are fitted, remaining doorways are capped
 * with dead-end or room pieces and whatever is still open is sealed with a wall plug.</p>
 *
 * <p>Several layout attempts are made and the most complete one is turned into batches of jobs
 * that write the pieces, run their markers and place the plugs.</p>
 */
public final class DungeonGenerator {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Room cell edge.
     */
    private static final int CELL = 16;
    /**
     * Occupancy grid edge.
     */
    private static final int SUB = 8;
    /**
     * Floor height used when no stairway piece defines one.
     */
    private static final int DEFAULT_FLOOR_HEIGHT = 33;
    /** Doorway y of a floor, relative to that floor's base. */
    private static final int DOOR_BASE_Y = 5;
    /** Logical y of the structure base relative to the center. */
    private static final int BASE_Y = 0;

    /** Growth depth allowed per unit of size factor. */
    private static final int DEPTH_PER_SIZE_FACTOR = 4;
    private static final int ROOM_WEIGHT = 5;
    /** Stairway weight; boosted while no doorway has reached the bottom floor yet. */
    private static final int STAIR_WEIGHT = 1;
    private static final int STAIR_WEIGHT_BOOSTED = 5;
    /** Depth kept free below the limit for doorways that cross to another floor. */
    private static final int LANDING_MIN_BUDGET = 7;
    /** Minimum horizontal spacing per unit of size factor between boss rooms, entrances and stairways of a floor. */
    private static final int SPACING_PER_SIZE_FACTOR = 16;
    /** Iteration guard for the cap stage. */
    private static final int CAP_GUARD = 10_000;

    private final ServerLevel level;
    private final String dungeonName;
    private final BlockPos center;
    /** Position reported as the dungeon start: the center raised to the top floor. */
    private final BlockPos start;
    private final RandomSource random;
    private final int sizeFactor;
    /** Minimum horizontal distance between boss rooms, entrances and stairways of the same floor, in blocks. */
    private final int spacing;
    private final int maxDepth;
    private final int floors;
    /** Vertical distance between floors (one stairway climb). */
    private final int floorHeight;

    /* ------------------------------------------------------------------ */
    /* Options of the current layout attempt (fixed before runLayout())    */
    /* ------------------------------------------------------------------ */

    /** Apply the plan chunk by chunk instead of piece by piece. */
    private final boolean chunkMode;
    /** 2 or more lets growth continue past the depth limit with pieces that close at least two doorways. */
    private final int density;

    public record Result(int piecesPlaced, BlockPos min, BlockPos max, BlockPos start) {}

    public record Plan(Result result, List<List<Runnable>> batches) {}

    /* ------------------------------------------------------------------ */
    /* Piece pools                                                         */
    /* ------------------------------------------------------------------ */

    private record RotatedPiece(DungeonPiece piece, Rotation rotation,
                                int sizeX, int sizeZ, List<DungeonPiece.Opening> openings) {}

    private final RotatedPiece entrance;
    private final List<RotatedPiece> entranceVariants = new ArrayList<>();
    private final List<RotatedPiece> expandable = new ArrayList<>();
    private final List<RotatedPiece> bosses = new ArrayList<>();
    private final List<RotatedPiece> caps = new ArrayList<>();
    /** Physical floors that already carry an entrance. */
    private final Set<Integer> entranceFloors = new HashSet<>();

    /** Boss rooms placed per physical floor (scored by the layout search). */
    private final Map<Integer, Integer> bossRoomsByFloor = new HashMap<>();
    /** Boss rooms placed per physical floor, as (x, z): spacing anchors. */
    private final Map<Integer, List<int[]>> bossPositionsByFloor = new HashMap<>();
    /** Entrances placed per physical floor, as (x, z): so boss rooms can keep their distance. */
    private final Map<Integer, List<int[]>> entrancePosByFloor = new HashMap<>();
    /** Stairways placed per source floor, as (x, z): spacing anchors. */
    private final Map<Integer, List<int[]>> stairPositionsByFloor = new HashMap<>();
    /** Drawn per floor up front, so the pieces of a floor share one theme. */
    private final Map<Integer, String> themeByFloor = new HashMap<>();

    /* ------------------------------------------------------------------ */
    /* Growing state                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Occupied 8-block cells, valued with the placement covering that cell.
     */
    private final Map<Long, Placement> occupied = new HashMap<>();
    /** Open connectors keyed by the packed coordinate of the block outside their doorway. */
    private final Map<Long, Connector> open = new HashMap<>();
    /** FIFO queue of connectors to grow from. */
    private final ArrayDeque<Connector> frontier = new ArrayDeque<>();
    private final List<Placement> placements = new ArrayList<>();

    private record Placement(RotatedPiece rp, int x, int y, int z) {}

    /**
     * An open doorway: the block just outside it, its facing, growth depth, width, whether it leads to another
     * floor and whether it belongs to a stairway.
     */
    private record Connector(int mx, int my, int mz, Direction facing, int depth, int width,
                             boolean crossFloor, boolean fromStair) {
        long key() {
            return BlockPos.m_121882_(mx, my, mz);
        }
    }

    /** Doorways to be sealed with a wall plug when the plan is applied. */
    private final List<Connector> unsealedDoorways = new ArrayList<>();
    /** Lowest floor any placed doorway reaches. */
    private int minReachedFloor = Integer.MAX_VALUE;
    /** Stair doorways that could only be sealed by a dead end or a plug. */
    private int deadLandings = 0;
    /** Stairways placed per source floor, so no floor gets more than its size factor. */
    private final Map<Integer, Integer> stairsByFloor = new HashMap<>();

    private static final int MAX_PLAN_ATTEMPTS = 2000;
    private static final long MAX_PLAN_TIME_NANOS = 30_000_000_000L;
    private static final long PLAN_PROGRESS_INTERVAL_NANOS = 5_000_000_000L;

    /* ------------------------------------------------------------------ */
    /* Public API                                                          */
    /* ------------------------------------------------------------------ */

    /** Plans a dungeon for the piece-by-piece path with density 1. */
    public static Plan plan(ServerLevel level, int sizeFactor, int floors, String dungeonName, BlockPos center) {
        return plan(level, sizeFactor, floors, dungeonName, center, false, 1);
    }

    /** @param chunkMode true = pieces applied chunk by chunk; false = piece by piece, grouped per floor. */
    public static Plan plan(ServerLevel level, int sizeFactor, int floors,
                     String dungeonName, BlockPos centerPos, boolean chunkMode) {
        return plan(level, sizeFactor, floors, dungeonName, centerPos, chunkMode, 1);
    }

    /**
     * Runs up to {@code MAX_PLAN_ATTEMPTS} layout attempts one after another (bounded by a time
     * limit) and keeps the best layout found. A layout is ideal when every floor has an entrance and
     * the requested boss rooms and no stair doorway had to be sealed by a dead end; otherwise the
     * most complete one is used.
     *
     * @param density 2 or more lets growth continue past the depth limit with pieces that close at
     *                least two open doorways
     */
    public static Plan plan(ServerLevel level, int sizeFactor, int floors,
                     String dungeonName, BlockPos centerPos, boolean chunkMode, int density) {
        DungeonPieceLoader.PieceSet pieceSet = DungeonPieceLoader.load(level.m_7654_());
        DungeonGenerator best = null;
        int bestScore = -1;
        long start = System.nanoTime();
        long nextProgress = start + PLAN_PROGRESS_INTERVAL_NANOS;
        // The search runs on the calling thread; the server pauses while planning.
        int attempt = 0;
        while (attempt < MAX_PLAN_ATTEMPTS) {
            if (System.nanoTime() > nextProgress) {
                LOGGER.info("Still planning (the server pauses meanwhile): attempt {}, best so far {}/{} floor requirements, {} dead stair seal(s).",
                        attempt, bestScore, best != null ? best.maxScore() : 0, best != null ? best.deadLandings : 0);
                nextProgress = System.nanoTime() + PLAN_PROGRESS_INTERVAL_NANOS;
            }
            attempt++;
            // Each attempt starts from fresh state with the shared piece set. The random source
            // comes from the level, so successive attempts differ.
            DungeonGenerator gen = new DungeonGenerator(level, pieceSet, sizeFactor, floors,
                    dungeonName, centerPos, chunkMode, density);
            gen.runLayout();
            int score = gen.completenessScore();
            // Keep the fullest dungeon found yet; on a score tie, the one with the fewest dead stair seals.
            if (best == null || score > bestScore
                    || (score == bestScore && gen.deadLandings < best.deadLandings)) {
                best = gen;
                bestScore = score;
            }
            // An ideal layout ends the search at once.
            if (gen.isComplete() && gen.deadLandings == 0) {
                if (attempt > 1) LOGGER.info("Dungeon layout complete after {} attempt(s).", attempt);
                break;
            }
            LOGGER.debug("Layout attempt {}/{} not ideal ({}/{} floor requirements met, {} dead stair landing(s)) - recalculating.",
                    attempt, MAX_PLAN_ATTEMPTS, score, gen.maxScore(), gen.deadLandings);
            // The time limit is checked only after an attempt, so one attempt always runs and the
            // limit can be exceeded by the length of one attempt.
            if (System.nanoTime() - start > MAX_PLAN_TIME_NANOS) break;
        }
        // best is never null here, because the first attempt always becomes best.
        if (!best.isComplete() || best.deadLandings > 0) {
            LOGGER.warn("No ideal layout in {} attempt(s); best one has {}/{} floor requirements met and {} dead stair landing(s).",
                    attempt, bestScore, best.maxScore(), best.deadLandings);
        }
        // The chosen layout's own mode decides how the plan is applied.
        return best.chunkMode ? best.buildChunkPlan() : best.buildPlan();
    }

    private DungeonGenerator(ServerLevel level, DungeonPieceLoader.PieceSet pieceSet,
                             int sizeFactor, int floors,
                             String dungeonName, BlockPos centerPos, boolean chunkMode, int density) {
        this.chunkMode = chunkMode;
        this.density = density;
        this.level = level;
        this.dungeonName = dungeonName;
        this.random = level.m_213780_();
        this.sizeFactor = Math.max(sizeFactor, 1);
        // Example: sizeFactor 3 gives a spacing of 48 blocks and a depth limit of 12.
        this.spacing = SPACING_PER_SIZE_FACTOR * this.sizeFactor;
        this.maxDepth = DEPTH_PER_SIZE_FACTOR * this.sizeFactor;
        this.floors = Math.max(floors, 1);

        List<DungeonPiece> pieces = pieceSet.pieces();
        // One theme per physical floor, drawn up front ("variant" when no themes are known).
        List<String> themes = pieceSet.themes();
        for (int floor = 0; floor < this.floors; floor++) {
            themeByFloor.put(floor, themes.isEmpty() ? DungeonPiece.BASE_THEME
                    : themes.get(random.m_188503_(themes.size())));
        }
        DungeonPiece entrancePiece = null;
        for (DungeonPiece piece : pieces) {
            // Only pieces exactly 16 on every side count as single-cell.
            boolean singleCell = piece.getSizeX() == CELL && piece.getSizeY() == CELL && piece.getSizeZ() == CELL;
            switch (piece.getKind()) {
                case ENTRANCE -> entrancePiece = piece;
                case BOSS -> bosses.addAll(variants(piece));
                case ROOM, STAIR -> expandable.addAll(variants(piece));
                default -> {
                }
            }
            // Single-cell dead ends and rooms can cap leftover doorways.
            if (singleCell && (piece.getKind() == DungeonPiece.Kind.DEADEND
                    || piece.getKind() == DungeonPiece.Kind.ROOM)) {
                caps.addAll(variants(piece));
            }
        }
        if (entrancePiece == null) {
            throw new IllegalStateException("No entrance piece found in " + PieceExtractor.piecesDir());
        }
        // The first entrance is always unrotated. The rotated variants serve the entrances on the
        // other floors.
        this.entrance = new RotatedPiece(entrancePiece, Rotation.NONE,
                entrancePiece.getSizeX(), entrancePiece.getSizeZ(), entrancePiece.getOpenings());
        this.entranceVariants.addAll(variants(entrancePiece));
        this.floorHeight = deriveFloorHeight(pieces);

        // The requested position is the top floor; the base sits one climb per extra floor below it.
        int climb = (this.floors - 1) * this.floorHeight;
        // Without a center, this default makes the base land exactly 20 above the minimum build
        // height.
        BlockPos requested = (centerPos != null) ? centerPos
                : new BlockPos(0, level.m_141937_() + 20 + climb, 0);
        // Example: 3 floors of 33 give a climb of 66, so the base is 66 blocks below the requested
        // position and start is the requested height again, unless the base is lifted.
        BlockPos shifted = requested.m_6625_(climb);
        // Keep the base at least 20 blocks above the world's minimum build height.
        int minBase = level.m_141937_() + 20;
        if (shifted.m_123342_() < minBase) {
            LOGGER.info("Dungeon start {} is too low for {} floor(s); lifting base to y={}.",
                    requested.m_123344_(), this.floors, minBase);
            shifted = new BlockPos(shifted.m_123341_(), minBase, shifted.m_123343_());
        }
        this.center = shifted;
        this.start = shifted.m_6630_(climb);
    }

    /**
     * The floor spacing derived from the stairway pieces: the vertical span of a stairway's
     * openings. The first stairway decides when they differ; {@code DEFAULT_FLOOR_HEIGHT} without one.
     */
    private static int deriveFloorHeight(List<DungeonPiece> pieces) {
        int derived = 0;
        for (DungeonPiece piece : pieces) {
            if (piece.getKind() != DungeonPiece.Kind.STAIR) continue;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (DungeonPiece.Opening opening : piece.getOpenings()) {
                min = Math.min(min, opening.y());
                max = Math.max(max, opening.y());
            }
            int rise = max - min;
            // Stairways whose openings all share one y do not count.
            if (rise <= 0) continue;
            // The first qualifying stairway sets the height. Later ones that differ are only
            // logged.
            if (derived == 0) {
                derived = rise;
            } else if (derived != rise) {
                LOGGER.warn("Stairway {} climbs {} blocks but another stairway climbs {} - using {}.",
                        piece.getName(), rise, derived, derived);
            }
        }
        return derived > 0 ? derived : DEFAULT_FLOOR_HEIGHT;
    }

    private static List<RotatedPiece> variants(DungeonPiece piece) {
        List<RotatedPiece> out = new ArrayList<>(4);
        for (Rotation rotation : Rotation.values()) {
            out.add(new RotatedPiece(piece, rotation,
                    piece.rotatedSizeX(rotation), piece.rotatedSizeZ(rotation),
                    piece.rotatedOpenings(rotation)));
        }
        return out;
    }

    /* ================================================================== */
    /* Layout growth                                                       */
    /* ================================================================== */

    private void runLayout() {
        // 1. Entrance on the top floor, as near the origin's center as the 16-block cell grid allows
        // (capConnector groups doorways by that grid), its lowest doorway on the door plane.
        int entranceDoorY = Integer.MAX_VALUE;
        for (DungeonPiece.Opening opening : entrance.openings()) {
            entranceDoorY = Math.min(entranceDoorY, opening.y());
        }
        int topFloor = this.floors - 1;
        // This puts the entrance's lowest doorway on the top door plane. With 3 floors,
        // floorHeight 33 and a lowest doorway at y 5, oy is 66 and the doorway is at 71 = 2 * 33 +
        // 5.
        int entranceOy = topFloor * this.floorHeight + (DOOR_BASE_Y - entranceDoorY);
        int entranceOx = Math.floorDiv(-(entrance.sizeX() / 2), CELL) * CELL;
        int entranceOz = Math.floorDiv(-(entrance.sizeZ() / 2), CELL) * CELL;
        if (!tryApply(this.entrance, entranceOx, entranceOy, entranceOz, 0, false, topFloor)) {
            throw new IllegalStateException("Could not place entrance piece.");
        }
        entranceFloors.add(topFloor);

        // 2. Grow rooms and stairways from the open doorways.
        expand();

        // 3. Boss rooms on every floor that has open doorways.
        placeBossRooms();

        // 4. One entrance on every floor that does not have one yet.
        placeRemainingEntrances();

        // 5. Cap every leftover doorway, then plug doorways still open to the void.
        capRemaining();
        sealStrayDoorways();

        for (int floor = 0; floor < floors - 1; floor++) {
            if (minReachedFloor <= floor && !entranceFloors.contains(floor)) {
                LOGGER.debug("Could not fit an entrance piece on floor {} (reported floor {}).", floor, floor + 1);
            }
        }
    }

    /** Complete layout: an entrance and every requested boss room on every floor. */
    private boolean isComplete() {
        // Complete means every floor has an entrance and its requested boss rooms.
        return completenessScore() == maxScore();
    }

    /** Met requirements: per floor, one for an entrance plus one per boss room up to the requested count. */
    private int completenessScore() {
        int perFloor = bossRequirementPerFloor();
        int score = 0;
        for (int floor = 0; floor < floors; floor++) {
            if (entranceFloors.contains(floor)) score++;
            // Extra boss rooms beyond the request add nothing.
            score += Math.min(bossRoomsByFloor.getOrDefault(floor, 0), perFloor);
        }
        return score;
    }

    /** Maximum possible score: one entrance per floor plus every requested boss room. */
    private int maxScore() {
        // Example: 3 floors with 2 boss rooms each give a maximum of 9.
        return floors * (1 + bossRequirementPerFloor());
    }

    private int bossRequirementPerFloor() {
        // With no boss pieces the requirement is 0, so missing boss pieces never make a layout
        // incomplete.
        if (bosses.isEmpty()) return 0;
        return Math.max(TDungeonsGameRules.bossRoomsPerFloor(level), 0);
    }

    // -- growth ---------------------------------------------------------

    private void expand() {
        while (!frontier.isEmpty()) {
            Connector connector = frontier.poll();
            if (!isActive(connector)) continue; // closed by a later placement elsewhere
            /*
             * Past the depth limit only stair doorways keep growing (rooms only), unless the density
             * allows pieces that close at least two open doorways. Doorways left open past the limit
             * are handled by the cap stage.
             */
            boolean pastDepth = connector.depth() > maxDepth;
            boolean stairDoor = connector.crossFloor() || connector.fromStair();
            // Such a connector stays in open, so the cap stage closes it.
            if (pastDepth && !stairDoor && density < 2) continue;
            boolean mated = false;
            // Past the depth limit, stair doorways may grow only rooms.
            List<Candidate> candidates = buildCandidates(connector, pastDepth && stairDoor);
            Map<Candidate, Integer> matings = new HashMap<>();
            for (Candidate candidate : candidates) {
                // Equal copies share one map entry, so the count runs once per distinct (piece,
                // opening) pair rather than once per weighted copy.
                matings.computeIfAbsent(candidate, c -> prospectiveMatings(c, connector));
            }
            if (pastDepth && !stairDoor) {
                // Above density 1, pieces grown past the limit must close at least two open
                // doorways, counting the one they grow from.
                candidates.removeIf(c -> matings.get(c) < 2);
            }
            // Pieces closing the most open doorways are tried first.
            candidates.sort(Comparator.comparingInt(c -> -matings.get(c)));
            Set<Candidate> tried = new HashSet<>();
            for (Candidate candidate : candidates) {
                // Weighted copies are equal records, so each distinct (piece, opening) pair is
                // tried at most once per connector.
                if (!tried.add(candidate)) continue;
                if (tryMate(candidate, connector, false)) {
                    mated = true;
                    break;
                }
            }
            // Within the depth limit a doorway no piece could grow from is capped right away.
            if (!mated && !pastDepth) capConnector(connector);
        }
    }

    private boolean tryMate(Candidate candidate, Connector connector, boolean force) {
        DungeonPiece.Opening via = candidate.via();
        int ox = connector.mx() - via.midX();
        // This aligns the via opening's middle and y exactly with the connector block.
        int oy = connector.my() - via.y();
        int oz = connector.mz() - via.midZ();
        return tryApply(candidate.rp(), ox, oy, oz, connector.depth(), force, floorOf(connector.my()));
    }

    /** Floor index of a schematic y: the door plane of floor f sits at f * floorHeight + 5. */
    private int floorOf(int my) {
        // With floorHeight 33, y 5 and 37 map to floor 0 and y 38 to floor 1. Anything below 5
        // gives a negative floor.
        return Math.floorDiv(my - DOOR_BASE_Y, this.floorHeight);
    }

    /**
     * How many of the candidate's openings would land on an open connector facing them, if it
     * were placed on this connector.
     */
    private int prospectiveMatings(Candidate candidate, Connector connector) {
        DungeonPiece.Opening via = candidate.via();
        int ox = connector.mx() - via.midX();
        int oy = connector.my() - via.y();
        int oz = connector.mz() - via.midZ();
        int count = 0;
        for (DungeonPiece.Opening opening : candidate.rp().openings()) {
            Connector existing = open.get(BlockPos.m_121882_(
                    ox + opening.midX(), oy + opening.y(), oz + opening.midZ()));
            if (existing != null && existing.facing() == opening.face().m_122424_()) count++;
        }
        return count;
    }

    private record Candidate(RotatedPiece rp, DungeonPiece.Opening via) {}

    /**
     * Every (piece, rotation, opening) that can be placed on this connector, repeated by weight and
     * shuffled. Rooms weigh {@code ROOM_WEIGHT} per opening. Stairways are left out on single-floor
     * dungeons, when only rooms are asked for, on stairway doorways, on floors that already have
     * {@code sizeFactor} stairways and near another stairway of the same floor.
     */
    private List<Candidate> buildCandidates(Connector connector, boolean roomsOnly) {
        // minReachedFloor starts at Integer.MAX_VALUE, so stairways stay boosted until some
        // doorway opens on floor 0.
        boolean boostStairs = minReachedFloor > 0;
        int sourceFloor = floorOf(connector.my());
        // A floor takes at most sizeFactor stairways.
        boolean floorFull = stairsByFloor.getOrDefault(sourceFloor, 0) >= this.sizeFactor;
        boolean stairTooClose = tooClose(stairPositionsByFloor.getOrDefault(sourceFloor, List.of()),
                connector.mx(), connector.mz());
        Direction needed = connector.facing().m_122424_();
        List<Candidate> candidates = new ArrayList<>();
        for (RotatedPiece rp : expandable) {
            boolean stair = rp.piece().getKind() == DungeonPiece.Kind.STAIR;
            if (stair) {
                if (floors <= 1 || roomsOnly || connector.fromStair()
                        || floorFull || stairTooClose) continue;
            }
            // Example: a room with 4 openings weighs 20 per matching opening, against 1 (or 5
            // while boosted) for a stairway.
            int weight = stair ? (boostStairs ? STAIR_WEIGHT_BOOSTED : STAIR_WEIGHT)
                    : ROOM_WEIGHT * rp.openings().size();
            for (DungeonPiece.Opening opening : rp.openings()) {
                if (opening.face() != needed) continue;
                for (int i = 0; i < weight; i++) candidates.add(new Candidate(rp, opening));
            }
        }
        shuffle(candidates);
        return candidates;
    }

    /* ================================================================== */
    /* Boss rooms (per physical floor)                                     */
    /* ================================================================== */

    /**
     * Fits up to {@link TDungeonsGameRules#bossRoomsPerFloor} boss rooms on every floor, trying the
     * deepest open connectors first. Rooms of the floor's theme are preferred, the rest of the pool
     * is the fallback. The first pass keeps boss rooms apart from each other and from entrances; the
     * second pass drops that spacing.
     */
    private void placeBossRooms() {
        int perFloor = TDungeonsGameRules.bossRoomsPerFloor(level);
        if (perFloor <= 0) return;
        if (bosses.isEmpty()) {
            LOGGER.warn("No boss room pieces available.");
            return;
        }
        // The TreeMap visits floors from the lowest up.
        Map<Integer, List<Connector>> byFloor = new TreeMap<>();
        // This is a snapshot. Connectors opened by boss rooms placed in this stage are not offered
        // to later boss rooms.
        for (Connector connector : open.values()) {
            byFloor.computeIfAbsent(floorOf(connector.my()), k -> new ArrayList<>()).add(connector);
        }
        for (Map.Entry<Integer, List<Connector>> floorEntry : byFloor.entrySet()) {
            // Deepest first.
            List<Connector> connectors = floorEntry.getValue();
            connectors.sort(Comparator.<Connector>comparingInt(Connector::depth).reversed());
            String theme = themeByFloor.getOrDefault(floorEntry.getKey(), DungeonPiece.BASE_THEME);
            int placed = 0;
            List<int[]> placedAt = new ArrayList<>();
            List<int[]> entrancePositions = entrancePosByFloor.getOrDefault(floorEntry.getKey(), List.of());
            // Pass 0 honors the spacing to other boss rooms and entrances; pass 1 ignores it.
            for (int pass = 0; pass < 2 && placed < perFloor; pass++) {
                for (Connector connector : connectors) {
                    if (placed >= perFloor) break;
                    if (!isActive(connector)) continue;
                    if (pass == 0 && (tooClose(placedAt, connector.mx(), connector.mz())
                            || tooClose(entrancePositions, connector.mx(), connector.mz()))) continue;
                    List<Candidate> candidates = new ArrayList<>();
                    List<Candidate> fallbackCandidates = new ArrayList<>();
                    for (RotatedPiece rp : bosses) {
                        for (DungeonPiece.Opening opening : rp.openings()) {
                            if (opening.face() != connector.facing().m_122424_()) continue;
                            (rp.piece().themes().contains(theme) ? candidates : fallbackCandidates)
                                    .add(new Candidate(rp, opening));
                        }
                    }
                    shuffle(candidates);
                    shuffle(fallbackCandidates);
                    candidates.addAll(fallbackCandidates);
                    for (Candidate candidate : candidates) {
                        if (!tryMate(candidate, connector, false)) continue;
                        placed++;
                        placedAt.add(new int[]{connector.mx(), connector.mz()});
                        bossRoomsByFloor.merge(floorEntry.getKey(), 1, Integer::sum);
                        break;
                    }
                }
            }
            bossPositionsByFloor.put(floorEntry.getKey(), placedAt);
            if (placed < perFloor) {
                LOGGER.debug("Fit {}/{} boss room(s) on physical floor {}.", placed, perFloor, floorEntry.getKey());
            }
        }
    }

    /**
     * One entrance per floor that has none yet, on a random open connector, in two passes: first
     * keeping its distance to the floor's boss rooms, then ignoring it.
     */
    private void placeRemainingEntrances() {
        Map<Integer, List<Connector>> byFloor = new TreeMap<>();
        for (Connector connector : open.values()) {
            byFloor.computeIfAbsent(floorOf(connector.my()), k -> new ArrayList<>()).add(connector);
        }
        for (Map.Entry<Integer, List<Connector>> floorEntry : byFloor.entrySet()) {
            int floor = floorEntry.getKey();
            if (entranceFloors.contains(floor)) continue;
            List<Connector> connectors = new ArrayList<>(floorEntry.getValue());
            shuffle(connectors);
            List<int[]> bossPositions = bossPositionsByFloor.getOrDefault(floor, List.of());
            for (int pass = 0; pass < 2 && !entranceFloors.contains(floor); pass++) {
                for (Connector connector : connectors) {
                    if (!isActive(connector)) continue; // closed by an earlier placement
                    if (pass == 0 && tooClose(bossPositions, connector.mx(), connector.mz())) continue;
                    if (tryPlaceEntrance(connector)) {
                        entranceFloors.add(floor);
                        break;
                    }
                }
            }
        }
    }

    private boolean tooClose(List<int[]> positions, int x, int z) {
        for (int[] p : positions) {
            // This is Chebyshev distance: with spacing 32, a point 31 blocks away on either axis
            // is too close, while one 32 away on both axes is not.
            if (Math.max(Math.abs(x - p[0]), Math.abs(z - p[1])) < spacing) return true;
        }
        return false;
    }

    /**
     * Horizontal anchor of a placed piece: the first mated connector, or the piece's center when
     * it mated none.
     */
    private static int[] anchorXZ(List<Connector> mated, int ox, int oz, RotatedPiece rp) {
        // A piece placed with no matings, such as the first entrance, is anchored at its center.
        return mated.isEmpty()
                ? new int[]{ox + rp.sizeX() / 2, oz + rp.sizeZ() / 2}
                : new int[]{mated.get(0).mx(), mated.get(0).mz()};
    }

    /* ================================================================== */
    /* Capping / plugs                                                    */
    /* ================================================================== */

    /**
     * Caps open connectors one by one until none is left; past {@code CAP_GUARD} iterations the
     * rest are sealed with wall plugs.
     */
    private void capRemaining() {
        int guard = 0;
        // Every path of capConnector removes first from open. A cap with extra openings can add
        // new connectors, though, so the guard bounds the total number of iterations instead of
        // relying on open shrinking.
        while (!open.isEmpty() && guard++ < CAP_GUARD) {
            // HashMap order decides which doorway is capped next.
            Connector first = open.values().iterator().next();
            capConnector(first);
        }
        if (!open.isEmpty()) {
            LOGGER.warn("Cap stage hit its iteration guard with {} doorway(s) left - sealing them with wall plugs.",
                    open.size());
            unsealedDoorways.addAll(open.values());
            open.clear();
        }
    }

    /**
     * Final sweep: every placed opening whose outside is not fully occupied and not already
     * plugged gets a wall plug.
     */
    private void sealStrayDoorways() {
        Set<Long> plugged = new HashSet<>();
        for (Connector connector : unsealedDoorways) plugged.add(connector.key());
        for (Placement placement : placements) {
            for (DungeonPiece.Opening opening : placement.rp().openings()) {
                int wx = placement.x() + opening.midX();
                int wy = placement.y() + opening.y();
                int wz = placement.z() + opening.midZ();
                int nx = wx + opening.face().m_122429_();
                int nz = wz + opening.face().m_122431_();
                // Second block beside the doorway's outside, along the wall.
                int px = nx + (opening.face().m_122434_() == Direction.Axis.Z ? 1 : 0);
                int pz = nz + (opening.face().m_122434_() == Direction.Axis.Z ? 0 : 1);
                // The second block sits one step along the wall. When the doorway's middle is the
                // last block of a grid cell, that block falls in the neighbouring cell, so both
                // cells must be occupied before the doorway counts as closed.
                if (isOccupied(nx, wy, nz) && isOccupied(px, wy, pz)) continue;
                // The key is the outside block, the same key connectors use, so a doorway already
                // queued for a plug is not queued twice.
                if (!plugged.add(BlockPos.m_121882_(nx, wy, nz))) continue;
                LOGGER.warn("Doorway of {} at ({},{},{}) was left open to the void - sealing it with a wall plug.",
                        placement.rp().piece().getName(), wx, wy, wz);
                // This connector only feeds a plug: it is never added to open or the frontier, so
                // its depth and flags do not matter.
                unsealedDoorways.add(new Connector(nx, wy, nz, opening.face(), 0, opening.width(), false, false));
            }
        }
    }

    private void capConnector(Connector first) {
        int floor = floorOf(first.my());
        // A floor without an entrance takes one on the first doorway capped there.
        if (!entranceFloors.contains(floor) && tryPlaceEntrance(first)) {
            entranceFloors.add(floor);
            return;
        }
        // The group is every open connector in the same 16-block cell as first. Their facings,
        // reversed, are the faces a cap must offer.
        int cellX = Math.floorDiv(first.mx(), CELL);
        int cellY = Math.floorDiv(first.my(), CELL);
        int cellZ = Math.floorDiv(first.mz(), CELL);
        List<Connector> group = new ArrayList<>();
        Set<Direction> needed = EnumSet.noneOf(Direction.class);
        for (Connector connector : open.values()) {
            if (Math.floorDiv(connector.mx(), CELL) == cellX
                    && Math.floorDiv(connector.my(), CELL) == cellY
                    && Math.floorDiv(connector.mz(), CELL) == cellZ) {
                group.add(connector);
                needed.add(connector.facing().m_122424_());
            }
        }
        // Stair doorways prefer a cap with extra openings; an exact fit there counts as a dead landing.
        boolean stairDoor = first.fromStair() || first.crossFloor();
        if (stairDoor) {
            if (tryCapWith(first, needed, false)) return; // covers the open faces plus at least one more
            // The count rises before the exact retry, so it counts even when that retry succeeds.
            deadLandings++;
            LOGGER.debug("Stair doorway at ({},{},{}) could only be sealed by a dead end.",
                    first.mx(), first.my(), first.mz());
            if (tryCapWith(first, needed, true)) return;
        } else {
            // Exact faces first; a cap with more openings than needed only after that.
            if (tryCapWith(first, needed, true) || tryCapWith(first, needed, false)) return;
        }
        // Forced dead end: buries open connectors inside its box.
        List<RotatedPiece> shuffledCaps = new ArrayList<>(caps);
        shuffle(shuffledCaps);
        for (RotatedPiece rp : shuffledCaps) {
            if (rp.piece().getKind() != DungeonPiece.Kind.DEADEND) continue;
            for (DungeonPiece.Opening opening : rp.openings()) {
                if (opening.face() != first.facing().m_122424_()) continue;
                // Forcing skips the outside and covering checks, but the grid cells must still be
                // free, so this can fail too.
                if (tryMate(new Candidate(rp, opening), first, true)) {
                    if (group.size() > 1) {
                        LOGGER.debug("Capped cell ({},{},{}) with a dead end; {} doorway(s) now face its wall.",
                                cellX, cellY, cellZ, group.size() - 1);
                    }
                    return;
                }
            }
        }
        LOGGER.debug("Could not cap doorway at ({},{},{}) with a piece - sealing it with a wall plug.",
                first.mx(), first.my(), first.mz());
        unsealedDoorways.add(first);
        // Removing it without placing a piece lets the cap loop move on.
        open.remove(first.key());
    }

    private boolean tryPlaceEntrance(Connector connector) {
        List<Candidate> candidates = new ArrayList<>();
        for (RotatedPiece rp : entranceVariants) {
            for (DungeonPiece.Opening opening : rp.openings()) {
                if (opening.face() != connector.facing().m_122424_()) continue;
                candidates.add(new Candidate(rp, opening));
            }
        }
        shuffle(candidates);
        for (Candidate candidate : candidates) {
            if (tryMate(candidate, connector, false)) return true;
        }
        return false;
    }

    private boolean tryCapWith(Connector anchor, Set<Direction> needed, boolean exact) {
        List<RotatedPiece> candidates = new ArrayList<>();
        for (RotatedPiece rp : caps) {
            Set<Direction> faces = faceSet(rp);
            // An exact cap has exactly the needed faces. A loose one has all of them plus at least
            // one more.
            boolean matches = exact
                    ? faces.equals(needed)
                    : faces.containsAll(needed) && faces.size() > needed.size();
            if (matches) candidates.add(rp);
        }
        if (exact) shuffle(candidates);
        else candidates.sort(Comparator.comparingInt(rp -> rp.openings().size())); // fewest excess doors first
        for (RotatedPiece rp : candidates) {
            for (DungeonPiece.Opening opening : rp.openings()) {
                if (opening.face() != anchor.facing().m_122424_()) continue;
                if (tryMate(new Candidate(rp, opening), anchor, false)) return true;
            }
        }
        return false;
    }

    private static Set<Direction> faceSet(RotatedPiece rp) {
        Set<Direction> faces = EnumSet.noneOf(Direction.class);
        for (DungeonPiece.Opening opening : rp.openings()) faces.add(opening.face());
        return faces;
    }

    // -- low-level apply -------------------------------------------------

    private boolean tryApply(RotatedPiece rp, int ox, int oy, int oz, int depth, boolean force, int sourceFloor) {
        DungeonPiece piece = rp.piece();
        // The piece must start no lower than -CELL and end no higher than CELL above the top
        // floor's base.
        if (oy < -CELL || oy + piece.getSizeY() > (this.floors - 1) * this.floorHeight + CELL) return false; // out of range
        if (Math.floorMod(ox, SUB) != 0 || Math.floorMod(oz, SUB) != 0) return false;

        // Every grid cell the piece covers must be free: pieces never intersect.
        int cellYMin = Math.floorDiv(oy, SUB);
        // ox and oz are multiples of SUB, so the plain division below gives exact grid indices
        // even for negative values. oy is not aligned, so its rows use floorDiv. Example: oy 66
        // and height 16 cover y 66..81, which is rows 8 to 10.
        int cellYMax = Math.floorDiv(oy + piece.getSizeY() - 1, SUB);
        List<Long> subCells = new ArrayList<>();
        for (int i = 0; i < rp.sizeX(); i += SUB)
            for (int cy = cellYMin; cy <= cellYMax; cy++)
                for (int k = 0; k < rp.sizeZ(); k += SUB) {
                    long packed = BlockPos.m_121882_((ox + i) / SUB, cy, (oz + k) / SUB);
                    if (occupied.containsKey(packed)) return false;
                    subCells.add(packed);
                }

        // Openings either mate an open connector facing them or, unless forced, must open into
        // unoccupied space.
        List<Connector> mated = new ArrayList<>();
        for (DungeonPiece.Opening opening : rp.openings()) {
            int wx = ox + opening.midX();
            int wy = oy + opening.y();
            int wz = oz + opening.midZ();
            Connector existing = open.get(BlockPos.m_121882_(wx, wy, wz));
            // A match needs a connector on the opening's middle block that faces back at the
            // opening. The two pieces' walls then abut, with the doorways side by side.
            if (existing != null && existing.facing() == opening.face().m_122424_()) {
                mated.add(existing);
                continue;
            }
            int nx = wx + opening.face().m_122429_();
            int nz = wz + opening.face().m_122431_();
            // This is the same two-cell test used by the final sweep: unless forced, neither cell
            // outside the doorway may already be occupied.
            if (!force && (isOccupied(nx, wy, nz)
                    || isOccupied(nx + (opening.face().m_122434_() == Direction.Axis.Z ? 1 : 0), wy,
                    nz + (opening.face().m_122434_() == Direction.Axis.Z ? 0 : 1)))) return false;
        }

        // Unless forced, the piece may not cover open connectors it does not mate.
        if (!force) {
            for (Connector connector : open.values()) {
                if (connector.mx() >= ox && connector.mx() < ox + rp.sizeX()
                        && connector.my() >= oy && connector.my() < oy + piece.getSizeY()
                        && connector.mz() >= oz && connector.mz() < oz + rp.sizeZ()
                        && !mated.contains(connector)) return false;
            }
        }

        // Track stairways and entrances per source floor for budgets and spacing.
        if (piece.getKind() == DungeonPiece.Kind.STAIR) {
            // This is recorded only after every check has passed, so a failed try never uses up a
            // floor's stairway budget or leaves a spacing anchor.
            stairsByFloor.merge(sourceFloor, 1, Integer::sum);
            stairPositionsByFloor.computeIfAbsent(sourceFloor, k -> new ArrayList<>())
                    .add(anchorXZ(mated, ox, oz, rp));
        } else if (piece.getKind() == DungeonPiece.Kind.ENTRANCE) {
            entrancePosByFloor.computeIfAbsent(sourceFloor, k -> new ArrayList<>())
                    .add(anchorXZ(mated, ox, oz, rp));
        }

        // Commit.
        Placement placement = new Placement(rp, ox, oy, oz);
        for (long packed : subCells) occupied.put(packed, placement);
        for (Connector connector : mated) open.remove(connector.key());
        // A forced piece buries the open connectors inside its box.
        if (force) {
            // The box test matches the covering check above: a forced piece removes every open
            // connector inside its own bounds, whether or not it mated it.
            open.values().removeIf(connector -> connector.mx() >= ox && connector.mx() < ox + rp.sizeX()
                    && connector.my() >= oy && connector.my() < oy + piece.getSizeY()
                    && connector.mz() >= oz && connector.mz() < oz + rp.sizeZ());
        }
        // Door planes with floorHeight 33 are y 5, 38, 71 and so on. An opening elsewhere gets no
        // connector.
        for (DungeonPiece.Opening opening : rp.openings()) {
            int wx = ox + opening.midX();
            int wy = oy + opening.y();
            int wz = oz + opening.midZ();
            int nx = wx + opening.face().m_122429_();
            int nz = wz + opening.face().m_122431_();
            // An opening that mated an existing connector opens into its neighbour's occupied
            // cell, so it adds no connector. Only openings that face free space join open and the
            // frontier.
            if (isOccupied(nx, wy, nz)) continue;
            // New connectors only on the door planes of the floor grid.
            if (Math.floorMod(wy - DOOR_BASE_Y, this.floorHeight) != 0) {
                LOGGER.warn("Skipping off-grid doorway of {} at y={} (expected (y - {}) % {} == 0).",
                        piece.getName(), wy, DOOR_BASE_Y, this.floorHeight);
                continue;
            }
            // crossFloor compares the doorway's floor with the floor of the connector the piece
            // grew from. Such doorways get a depth of at most max(maxDepth - 7, 1). With maxDepth
            // 12 a stairway reached at depth 9 opens its other floor at depth 5, which leaves 7
            // steps of growth there. With maxDepth 4 the cap is 1. Same-floor doorways are simply
            // one deeper than their parent.
            boolean crossFloor = floorOf(wy) != sourceFloor;
            // Doorways onto another floor keep some depth budget below the limit.
            int childDepth = crossFloor
                    ? Math.min(depth + 1, Math.max(this.maxDepth - LANDING_MIN_BUDGET, 1))
                    : depth + 1;
            Connector connector = new Connector(nx, wy, nz, opening.face(), childDepth,
                    opening.width(), crossFloor, piece.getKind() == DungeonPiece.Kind.STAIR);
            open.put(connector.key(), connector);
            frontier.add(connector);
            // Each new connector lowers the lowest floor reached, which switches off the stairway
            // boost once floor 0 is reached.
            minReachedFloor = Math.min(minReachedFloor, floorOf(wy));
        }
        placements.add(placement);
        return true;
    }

    private boolean isOccupied(int x, int y, int z) {
        return occupied.containsKey(
                BlockPos.m_121882_(Math.floorDiv(x, SUB), Math.floorDiv(y, SUB), Math.floorDiv(z, SUB)));
    }

    /** A connector is active while it is still the open entry at its key. */
    private boolean isActive(Connector connector) {
        // Records compare by value, so a connector that was removed, or replaced at its key by a
        // different one, is stale. The frontier and snapshot lists can still hold such entries.
        return connector.equals(open.get(connector.key()));
    }

    private <T> void shuffle(List<T> list) {
        for (int i = list.size() - 1; i > 0; i--) {
            // Fisher–Yates shuffle driven by the level's random source.
            Collections.swap(list, i, random.m_188503_(i + 1));
        }
    }

    /* ================================================================== */
    /* Placement (piece path / chunk path)                                 */
    /* ================================================================== */

    /** Height of a wall plug. */
    private static final int PLUG_HEIGHT = DOOR_BASE_Y;

    /** A wall plug: first block, horizontal step along the wall and width. */
    private record Plug(int wx, int wy, int wz, int dx, int dz, int width) {}

    /** A placed piece ready to be written: template, settings, bounds and marker positions. */
    private record ResolvedPiece(StructureTemplate template, StructurePlaceSettings settings, BlockPos placePos,
                                 BlockPos worldMin, BlockPos worldMax, List<BlockPos> chests,
                                 List<BlockPos> beacons, List<BlockPos> floorSpawns, int displayFloor, int floor,
                                 String pieceName) {}

    /** Resolves every placement's template, world position, bounds and markers. */
    private List<ResolvedPiece> resolvePlacements() {
        for (int floor = 0; floor < this.floors; floor++) {
            LOGGER.info("Dungeon '{}' floor {} uses theme '{}'.", dungeonName, floor + 1, themeByFloor.get(floor));
        }
        List<ResolvedPiece> out = new ArrayList<>(placements.size());
        for (Placement placement : placements) {
            DungeonPiece piece = placement.rp().piece();
            // Physical floor of the piece, from its base y.
            int floor = Math.max(Math.floorDiv(placement.y() + 1, this.floorHeight), 0);
            // The floor above is floorDiv(y + 1, floorHeight), never below 0. With floorHeight 33,
            // bases at -1, 32 and 65 fall on floors 0, 1 and 2. The template is picked by that
            // floor's theme.
            StructureTemplate template = piece.template(themeByFloor.getOrDefault(floor, DungeonPiece.BASE_THEME));
            StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(placement.rp().rotation());
            BlockPos worldMin = this.center.m_7918_(placement.x(), BASE_Y + placement.y(), placement.z());
            BlockPos worldMax = worldMin.m_7918_(placement.rp().sizeX() - 1,
                    piece.getSizeY() - 1, placement.rp().sizeZ() - 1);
            // Shift the placement position so the rotated template's bounding box starts at worldMin.
            BoundingBox local = template.m_74633_(settings, BlockPos.f_121853_);
            // This cancels the rotated template's own offset. Example: if the rotated box starts
            // at (-15, 0, 0), placePos is worldMin + (15, 0, 0).
            BlockPos placePos = worldMin.m_7918_(-local.m_162395_(), -local.m_162396_(), -local.m_162398_());
            Rotation rot = placement.rp().rotation();
            List<BlockPos> chests = piece.rotatedMarkers(piece.getChestMarkers(), rot).stream()
                    .map(worldMin::m_121955_).toList();
            List<BlockPos> beacons = piece.rotatedMarkers(piece.getBeaconMarkers(), rot).stream()
                    .map(worldMin::m_121955_).toList();
            int displayFloor = floor + 1;
            List<BlockPos> floorSpawns;
            if (piece.getKind() == DungeonPiece.Kind.ENTRANCE) {
                // Floor spawn points sit 2 blocks above the entrance's spawn markers.
                floorSpawns = piece.rotatedMarkers(piece.getSpawnMarkers(), rot).stream()
                        .map(m -> worldMin.m_121955_(m).m_6630_(2)).toList();
                if (floorSpawns.isEmpty()) {
                    LOGGER.warn("Entrance piece {} has no bedrock spawn marker; floor {} gets no spawn point.",
                            piece.getName(), displayFloor);
                }
            } else {
                floorSpawns = List.of();
            }
            out.add(new ResolvedPiece(template, settings, placePos, worldMin, worldMax,
                    chests, beacons, floorSpawns, displayFloor, floor, piece.getName()));
        }
        return out;
    }

    /** Processes chest and beacon markers and records the floor spawn point. */
    private void runMarkers(ResolvedPiece piece) {
        MarkerProcessor.process(level, dungeonName, piece.pieceName(), piece.chests(), piece.beacons());
        if (!piece.floorSpawns().isEmpty()) {
            // Only the first spawn marker of an entrance is recorded.
            DungeonSavedData.get(level).setFloorSpawn(dungeonName, piece.displayFloor(), piece.floorSpawns().get(0));
        }
    }

    /**
     * Piece path: one batch per physical floor, bottom-up; each job loads the piece's chunks,
     * writes it and runs its markers, and the floor's plugs follow its pieces.
     */
    private Plan buildPlan() {
        List<ResolvedPiece> resolved = resolvePlacements();
        BlockPos min = null;
        BlockPos max = null;
        // The TreeMap makes the batches run bottom floor first.
        Map<Integer, List<Runnable>> byFloor = new TreeMap<>();
        for (ResolvedPiece piece : resolved) {
            byFloor.computeIfAbsent(piece.floor(), k -> new ArrayList<>()).add(() -> {
                placePiece(piece.template(), piece.settings(), piece.placePos(), piece.worldMin(), piece.worldMax());
                runMarkers(piece);
            });
            min = (min == null) ? piece.worldMin() : new BlockPos(
                    Math.min(min.m_123341_(), piece.worldMin().m_123341_()),
                    Math.min(min.m_123342_(), piece.worldMin().m_123342_()),
                    Math.min(min.m_123343_(), piece.worldMin().m_123343_()));
            max = (max == null) ? piece.worldMax() : new BlockPos(
                    Math.max(max.m_123341_(), piece.worldMax().m_123341_()),
                    Math.max(max.m_123342_(), piece.worldMax().m_123342_()),
                    Math.max(max.m_123343_(), piece.worldMax().m_123343_()));
        }
        if (min == null) throw new IllegalStateException("No dungeon pieces could be placed.");

        for (Connector connector : unsealedDoorways) {
            Plug plug = computePlug(connector);
            BlockPos a = new BlockPos(plug.wx(), plug.wy(), plug.wz());
            // The bounds corner reaches one block past the last plug column on both horizontal
            // axes and PLUG_HEIGHT up.
            BlockPos b = a.m_7918_(plug.dx() * (plug.width() - 1) + 1, PLUG_HEIGHT,
                    plug.dz() * (plug.width() - 1) + 1);
            min = new BlockPos(Math.min(min.m_123341_(), a.m_123341_()),
                    Math.min(min.m_123342_(), a.m_123342_()),
                    Math.min(min.m_123343_(), a.m_123343_()));
            max = new BlockPos(Math.max(max.m_123341_(), b.m_123341_()),
                    Math.max(max.m_123342_(), b.m_123342_()),
                    Math.max(max.m_123343_(), b.m_123343_()));
            int floor = Math.max(floorOf(connector.my()), 0);
            // Plugs are added after the loop over pieces, so within a floor's batch they run after
            // all of that floor's pieces. Floors below 0 are filed under floor 0.
            byFloor.computeIfAbsent(floor, k -> new ArrayList<>()).add(() -> applyPlug(plug));
        }

        LOGGER.info("Planned dungeon '{}': {} pieces (+{} sealed doorways) spanning {} .. {}",
                dungeonName, resolved.size(), unsealedDoorways.size(), min, max);
        return new Plan(new Result(resolved.size(), min, max, start), new ArrayList<>(byFloor.values()));
    }

    /** Tracks how many chunk slices of a piece are still pending, so its markers run on the last one. */
    private static final class PieceTracker {
        final ResolvedPiece piece;
        int remainingChunks;
        PieceTracker(ResolvedPiece piece) { this.piece = piece; }
    }

    /**
     * Chunk path: one job per chunk column, nearest to the center first, each writing the slices
     * of every piece overlapping that column; a piece's markers run with its last slice. Plugs
     * follow in a second batch.
     */
    private Plan buildChunkPlan() {
        List<ResolvedPiece> resolved = resolvePlacements();
        BlockPos min = null;
        BlockPos max = null;
        // chunk key -> pieces overlapping that chunk column
        Map<Long, List<PieceTracker>> byChunk = new HashMap<>();
        for (ResolvedPiece piece : resolved) {
            PieceTracker tracker = new PieceTracker(piece);
            for (int cx = SectionPos.m_123171_(piece.worldMin().m_123341_());
                 cx <= SectionPos.m_123171_(piece.worldMax().m_123341_()); cx++) {
                for (int cz = SectionPos.m_123171_(piece.worldMin().m_123343_());
                     cz <= SectionPos.m_123171_(piece.worldMax().m_123343_()); cz++) {
                    byChunk.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new ArrayList<>()).add(tracker);
                    // Each chunk column the piece overlaps adds one slice to wait for.
                    tracker.remainingChunks++;
                }
            }
            min = (min == null) ? piece.worldMin() : new BlockPos(
                    Math.min(min.m_123341_(), piece.worldMin().m_123341_()),
                    Math.min(min.m_123342_(), piece.worldMin().m_123342_()),
                    Math.min(min.m_123343_(), piece.worldMin().m_123343_()));
            max = (max == null) ? piece.worldMax() : new BlockPos(
                    Math.max(max.m_123341_(), piece.worldMax().m_123341_()),
                    Math.max(max.m_123342_(), piece.worldMax().m_123342_()),
                    Math.max(max.m_123343_(), piece.worldMax().m_123343_()));
        }
        if (min == null) throw new IllegalStateException("No dungeon pieces could be placed.");

        // Nearest chunks to the center first.
        int centerCx = SectionPos.m_123171_(center.m_123341_());
        int centerCz = SectionPos.m_123171_(center.m_123343_());
        List<Long> keys = new ArrayList<>(byChunk.keySet());
        keys.sort(Comparator.comparingLong(chunkKey -> {
            // The difference is taken in long, so squaring it cannot overflow int.
            long dx = ChunkPos.m_45592_(chunkKey) - centerCx;
            long dz = ChunkPos.m_45602_(chunkKey) - centerCz;
            return dx * dx + dz * dz;
        }));

        List<Runnable> chunkJobs = new ArrayList<>(keys.size());
        for (long key : keys) {
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            List<PieceTracker> slices = byChunk.get(key);
            // Full-height box of the chunk column, used to clip each piece to this chunk.
            BoundingBox chunkBox = new BoundingBox(cx << 4, level.m_141937_(), cz << 4,
                    (cx << 4) + 15, level.m_151558_() - 1, (cz << 4) + 15);
            chunkJobs.add(() -> {
                // The job loads its column before writing the slices in it.
                level.m_6325_(cx, cz);
                for (PieceTracker tracker : slices) {
                    StructurePlaceSettings sliced = tracker.piece.settings().m_74374_().m_74381_(chunkBox);
                    tracker.piece.template().m_230328_(level, tracker.piece.placePos(),
                            tracker.piece.placePos(), sliced, random, 2);
                    // The counter reaches zero in the last column job that writes a slice of this
                    // piece, so markers run once per piece, after all of its slices.
                    if (--tracker.remainingChunks == 0) runMarkers(tracker.piece);
                }
            });
        }
        List<Runnable> plugJobs = new ArrayList<>(unsealedDoorways.size());
        for (Connector connector : unsealedDoorways) {
            Plug plug = computePlug(connector);
            BlockPos a = new BlockPos(plug.wx(), plug.wy(), plug.wz());
            BlockPos b = a.m_7918_(plug.dx() * (plug.width() - 1) + 1, PLUG_HEIGHT,
                    plug.dz() * (plug.width() - 1) + 1);
            min = new BlockPos(Math.min(min.m_123341_(), a.m_123341_()),
                    Math.min(min.m_123342_(), a.m_123342_()),
                    Math.min(min.m_123343_(), a.m_123343_()));
            max = new BlockPos(Math.max(max.m_123341_(), b.m_123341_()),
                    Math.max(max.m_123342_(), b.m_123342_()),
                    Math.max(max.m_123343_(), b.m_123343_()));
            plugJobs.add(() -> applyPlug(plug));
        }

        LOGGER.info("Planned dungeon '{}' (chunk mode): {} pieces (+{} sealed doorways) across {} chunk columns spanning {} .. {}",
                dungeonName, resolved.size(), unsealedDoorways.size(), chunkJobs.size(), min, max);
        List<List<Runnable>> batches = new ArrayList<>();
        batches.add(chunkJobs);
        // Plugs form a separate later batch, so no plug is written before the piece columns.
        if (!plugJobs.isEmpty()) batches.add(plugJobs); // after the pieces
        return new Plan(new Result(resolved.size(), min, max, start), batches);
    }

    /** Loads every chunk the piece overlaps and writes the piece. */
    private void placePiece(StructureTemplate template, StructurePlaceSettings settings,
                            BlockPos placePos, BlockPos worldMin, BlockPos worldMax) {
        for (int cx = SectionPos.m_123171_(worldMin.m_123341_());
             cx <= SectionPos.m_123171_(worldMax.m_123341_()); cx++) {
            for (int cz = SectionPos.m_123171_(worldMin.m_123343_());
                 cz <= SectionPos.m_123171_(worldMax.m_123343_()); cz++) {
                // All chunks the piece touches are loaded before the template is written.
                level.m_6325_(cx, cz);
            }
        }
        // Flag 2: update clients only.
        template.m_230328_(level, placePos, placePos, settings, random, 2);
    }

    /** Computes the wall plug sealing a doorway, one block back from the connector toward the piece. */
    private Plug computePlug(Connector connector) {
        Direction facing = connector.facing();
        int dx = (facing.m_122434_() == Direction.Axis.Z) ? 1 : 0;
        int dz = (facing.m_122434_() == Direction.Axis.Z) ? 0 : 1;
        // The plug spans the doorway's width, starting half a width before its middle.
        int half = (connector.width() - 1) / 2;
        // The plug starts one block back toward the piece and extends along the wall. For width 4,
        // half is 1, so it covers the middle - 1 to the middle + 2.
        int wx = this.center.m_123341_() + connector.mx() - facing.m_122429_() - dx * half;
        int wy = this.center.m_123342_() + BASE_Y + connector.my();
        int wz = this.center.m_123343_() + connector.mz() - facing.m_122431_() - dz * half;
        return new Plug(wx, wy, wz, dx, dz, connector.width());
    }

    /** Loads the plug's chunk and fills the plug's columns. */
    private void applyPlug(Plug plug) {
        level.m_6325_(SectionPos.m_123171_(plug.wx()), SectionPos.m_123171_(plug.wz()));
        for (int col = 0; col < plug.width(); col++) {
            int x = plug.wx() + plug.dx() * col;
            int z = plug.wz() + plug.dz() * col;
            for (int dy = 0; dy < PLUG_HEIGHT; dy++) {
                level.m_7731_(new BlockPos(x, plug.wy() + dy, z), Blocks.f_50222_.m_49966_(), 2);
            }
        }
    }
}
