/*
 * Registers the /tdungeons Brigadier command tree and implements each subcommand against the
 * dungeon dimension. Each handler that touches the world first resolves that dimension through
 * dungeonLevel. When it is not loaded, the handler returns 0 after an error has been reported.
 * Regeneration and clearing share one path: killEntitiesAndHolders and
 * MarkerProcessor.clearAllChests wipe the whole dimension, then buildClearJobs turns a dungeon's
 * recorded bounds into one air-filling job per overlapping chunk. DungeonBuildScheduler runs those
 * jobs and then a completion callback. DungeonSavedData keeps per-name bounds and floor spawns,
 * which respawnDungeon and clearDungeon rewrite and which floorSpawns, tpPlayer and name
 * suggestions read.
 */
package net.dorsarex.tdungeons.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.dorsarex.tdungeons.block.EntityHolderIndex;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.dungeon.ActiveEffects;
import net.dorsarex.tdungeons.dungeon.DungeonBuildScheduler;
import net.dorsarex.tdungeons.dungeon.DungeonGenerator;
import net.dorsarex.tdungeons.dungeon.DungeonSavedData;
import net.dorsarex.tdungeons.dungeon.MarkerProcessor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * The {@code /tdungeons} command tree. Requires permission level 2.
 *
 * <pre>
 * /tdungeons respawnDungeon &lt;sizeFactor&gt; &lt;floors&gt; [delay=0, -1 = chunk-by-chunk] [dungeonName=default] [center] [chunkDelay=5]
 * /tdungeons stopGeneration                          discard all queued generation jobs
 * /tdungeons killAllEntities                         kill all non-player entities and clear entity holder blocks
 * /tdungeons refreshLoot                             refill every chest already placed
 * /tdungeons refreshMobSpawns                        clear all mobs &amp; holders and re-roll every spawn position
 * /tdungeons reloadConfig                            reload the loot &amp; mob config in place
 * /tdungeons applyEffect &lt;id&gt; &lt;amplifier&gt;            apply a status effect to entities in the dimension until removed
 * /tdungeons removeEffect &lt;id&gt;                       remove a status effect from entities in the dimension
 * /tdungeons floorSpawns &lt;dungeonName&gt;               print recorded per-floor start (spawn) coordinates
 * /tdungeons tpPlayer &lt;player&gt; &lt;dungeonName&gt; &lt;floor&gt;  teleport a player to a floor's start
 * /tdungeons clearDungeon [all|&lt;dungeonName&gt;]        clear blocks + entities + chests without regenerating
 * </pre>
 */
public final class TDungeonsCommand {
    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private TDungeonsCommand() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** refreshMobSpawns is retried this many times before the error is allowed to surface to the caller. */
    private static final int REFRESH_MOB_SPAWNS_MAX_ATTEMPTS = 5;

    /** The dedicated dungeon dimension all dungeon commands operate in. */
    public static final ResourceKey<Level> DUNGEON_LEVEL =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("tdungeons", "dungeons"));

    /**
     * Name used when respawnDungeon is run without a dungeonName argument, so repeated runs of the
     * short forms all replace the same saved entry.
     */
    private static final String DEFAULT_NAME = "default";
    /**
     * Default chunkDelay for every respawnDungeon form that omits it. It only changes pacing when
     * delay is -1, because respawnDungeon uses the fixed delay otherwise; the two-argument form
     * passes delay 0, so there the value is ignored.
     */
    private static final int CHUNK_MODE_DELAY = 5;

    /**
     * Builds the whole tree once on the given dispatcher. The requires check on the root node
     * applies to every subcommand beneath it, so no child repeats it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each then() adds one sibling subcommand under the root literal. Argument nodes are
        // nested so that an executes() sits at every point where the command may legally end.
        dispatcher.register(Commands.m_82127_("tdungeons")
                .requires(source -> source.m_6761_(2))
                .then(
                    generateTree("respawnDungeon", 2)
                ).then(
                    Commands.m_82127_("stopGeneration")
                        .executes(TDungeonsCommand::stopGeneration)
                ).then(
                    Commands.m_82127_("killAllEntities")
                        .executes(TDungeonsCommand::killAllEntities)
                ).then(
                    Commands.m_82127_("refreshLoot")
                        .executes(TDungeonsCommand::refreshLoot)
                ).then(
                    Commands.m_82127_("refreshMobSpawns")
                        .executes(TDungeonsCommand::refreshMobSpawns)
                ).then(
                    Commands.m_82127_("reloadConfig")
                        .executes(TDungeonsCommand::reloadConfig)
                ).then(
                    Commands.m_82127_("applyEffect")
                        .then(
                            Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .then(
                                    Commands.m_82129_("amplifier", IntegerArgumentType.integer(0))
                                        .executes(TDungeonsCommand::applyEffect)
                                )
                        )
                ).then(
                    Commands.m_82127_("removeEffect")
                        .then(
                            Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .executes(TDungeonsCommand::removeEffect)
                        )
                ).then(
                    Commands.m_82127_("floorSpawns")
                        .then(
                            Commands.m_82129_("dungeonName", StringArgumentType.word())
                                .suggests(TDungeonsCommand::suggestNames)
                                .executes(TDungeonsCommand::floorSpawns)
                        )
                ).then(
                    Commands.m_82127_("tpPlayer")
                        .then(
                            Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(
                                    Commands.m_82129_("dungeonName", StringArgumentType.word())
                                        .suggests(TDungeonsCommand::suggestNames)
                                        .then(
                                            Commands.m_82129_("floor", IntegerArgumentType.integer(0))
                                                .executes(TDungeonsCommand::tpPlayer)
                                        )
                                )
                        )
                ).then(
                    Commands.m_82127_("clearDungeon")
                        .executes(ctx -> clearDungeon(ctx, null)) // default: every dungeon
                        .then(
                            Commands.m_82127_("all")
                                .executes(ctx -> clearDungeon(ctx, null))
                        )
                        .then(
                            Commands.m_82129_("dungeonName", StringArgumentType.word())
                                .suggests(TDungeonsCommand::suggestNames)
                                .executes(ctx -> clearDungeon(ctx, StringArgumentType.getString(ctx, "dungeonName")))
                        )
                )
        );
    }

    /**
     * Builds the respawnDungeon branch as a chain of optional trailing arguments. Each deeper node
     * fills one more parameter and falls back to DEFAULT_NAME, a null center and CHUNK_MODE_DELAY
     * for the rest, so "respawnDungeon 3 2" runs with delay 0, name "default" and no center. The
     * density value is forwarded unchanged to DungeonGenerator.plan on every path.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> generateTree(String literal, int density) {
        // The minimum of 1 on sizeFactor and floors is enforced by the grammar, so respawnDungeon
        // never sees zero or negative values for them. The delay node accepts -1 as its only value
        // below 0, which selects chunk-by-chunk mode.
        return Commands.m_82127_(literal)
            .then(
                Commands.m_82129_("sizeFactor", IntegerArgumentType.integer(1))
                    .then(
                            Commands.m_82129_("floors", IntegerArgumentType.integer(1))
                            .executes(ctx -> respawnDungeon(ctx, 0, DEFAULT_NAME, null, CHUNK_MODE_DELAY, density))
                        .then(
                            Commands.m_82129_("delay", IntegerArgumentType.integer(-1))
                        .executes(ctx -> respawnDungeon(ctx, IntegerArgumentType.getInteger(ctx, "delay"), DEFAULT_NAME, null, CHUNK_MODE_DELAY, density))
                        .then(
                            Commands.m_82129_("dungeonName", StringArgumentType.word())
                        .executes(ctx -> respawnDungeon(ctx, IntegerArgumentType.getInteger(ctx, "delay"), StringArgumentType.getString(ctx, "dungeonName"), null, CHUNK_MODE_DELAY, density))
                        .then(
                            Commands.m_82129_("center", BlockPosArgument.m_118239_())
                        .executes(ctx -> respawnDungeon(ctx, IntegerArgumentType.getInteger(ctx, "delay"), StringArgumentType.getString(ctx, "dungeonName"), BlockPosArgument.m_264582_(ctx, "center"), CHUNK_MODE_DELAY, density))
                        .then(
                            // chunkDelay only applies to chunk-by-chunk mode (delay = -1);
                            // a fixed delay overrides it. Default 5 ticks; 0 = unthrottled.
                            Commands.m_82129_("chunkDelay", IntegerArgumentType.integer(0))
                        .executes(ctx -> respawnDungeon(ctx, IntegerArgumentType.getInteger(ctx, "delay"), StringArgumentType.getString(ctx, "dungeonName"), BlockPosArgument.m_264582_(ctx, "center"), IntegerArgumentType.getInteger(ctx, "chunkDelay"), density))
                            ))))));
    }

    /**
     * Offers the names already stored in DungeonSavedData for the dungeonName arguments. When the
     * dungeon dimension is not loaded, it returns an empty suggestion set rather than failing.
     */
    private static CompletableFuture<Suggestions> suggestNames(CommandContext<CommandSourceStack> ctx,
                                                               SuggestionsBuilder builder) {
        ServerLevel level = ctx.getSource().m_81377_().m_129880_(DUNGEON_LEVEL);
        if (level != null) {
            return SharedSuggestionProvider.m_82970_(DungeonSavedData.get(level).names(), builder);
        }
        return builder.buildFuture();
    }

    /**
     * Shared lookup for the dungeon dimension. On null it sends the error to the command source
     * itself, so callers only need to return 0.
     */
    private static ServerLevel dungeonLevel(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81377_().m_129880_(DUNGEON_LEVEL);
        if (level == null) ctx.getSource().m_81352_(Component.m_237113_("Dungeon dimension is not loaded."));
        return level;
    }

    // ---------------- respawnDungeon ----------------

    private static int respawnDungeon(CommandContext<CommandSourceStack> ctx, int delay, String name, BlockPos centerArg, int chunkDelay, int density) throws CommandSyntaxException {
        // Both values are read from the command context rather than passed in, because every
        // respawnDungeon form shares these two leading arguments.
        int sizeFactor = IntegerArgumentType.getInteger(ctx, "sizeFactor");
        int floors = IntegerArgumentType.getInteger(ctx, "floors"); // never negative (grammar requires >= 1)

        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        final CommandSourceStack source = ctx.getSource();
        DungeonSavedData data = DungeonSavedData.get(level);

        // Full wipe of the dungeon dimension (entities + holders + chests) before regenerating.
        int killed = killEntitiesAndHolders(level);
        int chestsCleared = MarkerProcessor.clearAllChests(level);
        source.m_288197_(() -> Component.m_237113_("Cleared " + killed + " entities and " + chestsCleared + " chest(s) in the dungeon dimension."), true);

        // Clear the previous dungeon's recorded bounds chunk-by-chunk; nothing to clear when no bounds were recorded.
        DungeonSavedData.Entry previous = data.entry(name);
        // The previous bounds are captured before data.remove below drops them. Without this
        // order, the old blocks could no longer be located once the entry is gone.
        List<Runnable> clearJobs = previous != null
                ? buildClearJobs(level, previous.min, previous.max)
                : List.of();
        // The entry is removed now and its bounds are written again inside planAndBuild. If
        // planning fails, the name stays absent from the saved data.
        data.remove(name);

        // Planning is deferred into this Runnable so that it can run either immediately or as the
        // completion callback after the old region has been emptied. This way the new layout is
        // never planned while old blocks still stand in the previous bounds.
        Runnable planAndBuild = () -> {
            DungeonGenerator.Plan plan;
            // An IllegalStateException from planning is reported to the source and stops here. No
            // bounds are stored and no build is scheduled in that case.
            try {
                plan = DungeonGenerator.plan(level, sizeFactor, floors, name, centerArg, delay == -1, density);
            } catch (IllegalStateException e) {
                source.m_81352_(Component.m_237113_("Dungeon generation failed: " + e.getMessage()));
                return;
            }
            DungeonGenerator.Result result = plan.result();
            // Bounds are recorded before the batches run, so a later respawn or clearDungeon can
            // find and clear a partly built dungeon even after stopGeneration.
            data.setBounds(name, result.min(), result.max());

            // Chunk-by-chunk mode (delay = -1) paces the batches by chunkDelay, otherwise by the fixed delay.
            int schedulerDelay = delay == -1 ? chunkDelay : delay;
            // The completion message is sent only through the scheduler's callback. The
            // "Generating" message below is sent right away, so it reaches the source first.
            DungeonBuildScheduler.start(plan.batches(), schedulerDelay,
                    () -> source.m_288197_(() -> Component.m_237113_(
                            "Dungeon '" + name + "' generated: " + result.piecesPlaced() + " pieces (sizeFactor=" + sizeFactor + ", floors=" + floors
                                    + "), start " + result.start().m_123344_() + ", bounds "
                                    + result.min().m_123344_() + " to " + result.max().m_123344_() + "."), true));
            String pacing = delay == -1
                    ? "chunk-by-chunk, " + (chunkDelay == 0 ? "unthrottled" : chunkDelay + " tick(s)/chunk")
                    : "delay=" + delay + " ticks";
            source.m_288197_(() -> Component.m_237113_(
                "Generating dungeon '" + name + "': " + result.piecesPlaced() + " pieces queued (" + pacing + ", start " + result.start().m_123344_() + ")..."), true);
        };

        // With no previous bounds, planning runs inside this command call. Otherwise all chunk
        // clear jobs are passed as a single batch with delay 0, and planAndBuild runs as that
        // batch's completion callback.
        if (clearJobs.isEmpty()) {
            planAndBuild.run();
        } else {
            source.m_288197_(() -> Component.m_237113_("Clearing previous dungeon '" + name + "' (" + clearJobs.size() + " chunks)..."), true);
            DungeonBuildScheduler.start(List.of(clearJobs), 0, planAndBuild);
        }
        // Success is reported as soon as the work is queued, because generation finishes
        // asynchronously.
        return 1;
    }

    // ---------------- stopGeneration ----------------

    private static int stopGeneration(CommandContext<CommandSourceStack> ctx) {
        // Returns the number of queued jobs discarded, which doubles as the command result, so 0
        // means nothing was running.
        int discarded = DungeonBuildScheduler.stop();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                discarded > 0 ? "Generation stopped; " + discarded + " queued job(s) discarded."
                        : "No generation in progress."), true);
        return discarded;
    }

    // ---------------- killAllEntities ----------------

    private static int killAllEntities(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        // Returns only the entity count. Holder blocks are cleared as well but are not counted.
        int killed = killEntitiesAndHolders(level);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Killed " + killed + " entities and cleared all entity holder blocks in the dungeon dimension."), true);
        return killed;
    }

    /**
     * Shared by killAllEntities, respawnDungeon and clearDungeon. Any Player instance is skipped,
     * so only non-player entities are counted in the returned size.
     */
    private static int killEntitiesAndHolders(ServerLevel level) {
        // Collect first to avoid ConcurrentModificationException while iterating, skipping players.
        List<Entity> toKill = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof Player)) toKill.add(entity);
        }
        for (Entity entity : toKill) {
            entity.m_146870_();
        }

        // Clear every entity holder block in the dimension.
        EntityHolderIndex.clearAll(level);

        // The count is the number of entities collected, not a confirmed number of removals.
        return toKill.size();
    }

    // ---------------- refreshLoot ----------------

    private static int refreshLoot(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        // The command result is the number of chests MarkerProcessor reports as refilled.
        int refilled = MarkerProcessor.refreshAllChests(level);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Refreshed loot in " + refilled + " chest(s)."), true);
        return refilled;
    }

    // ---------------- refreshMobSpawns ----------------

    /**
     * Re-rolls the mob spawn positions in the dungeon dimension through {@link MarkerProcessor#refreshMobSpawns}.
     * The re-roll is retried up to {@link #REFRESH_MOB_SPAWNS_MAX_ATTEMPTS} times before the last error is
     * allowed to surface back to the caller.
     */
    private static int refreshMobSpawns(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        int count = 0;
        RuntimeException lastFailure = null;
        // Example: if the first two calls throw and the third succeeds, lastFailure is reset to
        // null and the loop breaks with the third call's count. If all five throw, lastFailure
        // still holds the fifth exception.
        for (int attempt = 1; attempt <= REFRESH_MOB_SPAWNS_MAX_ATTEMPTS; attempt++) {
            try {
                count = MarkerProcessor.refreshMobSpawns(level);
                // Resetting here matters because lastFailure may hold an exception from an earlier
                // attempt; leaving it set would make a success rethrow that old failure.
                lastFailure = null;
                break;
            } catch (RuntimeException e) {
                lastFailure = e;
                LOGGER.warn("refreshMobSpawns attempt {}/{} failed, retrying.",
                        attempt, REFRESH_MOB_SPAWNS_MAX_ATTEMPTS, e);
            }
        }
        if (lastFailure != null) {
            // Every attempt failed — let it surface so the brigadier dispatcher reports the error to the caller.
            throw lastFailure;
        }

        // Copied into an effectively final local because count is reassigned in the loop and
        // cannot be captured by the message lambda.
        final int finalCount = count;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Cleared all mobs and holder blocks; re-rolled " + finalCount + " spawn position(s)."), true);
        return count;
    }

    // ---------------- applyEffect / removeEffect ----------------

    /**
     * Applies the effect to entities in the dungeon dimension until it is removed with
     * {@code /tdungeons removeEffect <id>}.
     */
    private static int applyEffect(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        // The id is kept both as a registry key for the lookup and as a string, which is passed to
        // ActiveEffects alongside the resolved effect.
        ResourceLocation idLoc = ResourceLocationArgument.m_107011_(ctx, "id");
        String id = idLoc.toString();
        int amplifier = IntegerArgumentType.getInteger(ctx, "amplifier");

        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(idLoc);
        // An id that parses but has no registry entry is rejected here. Only ActiveEffects is left
        // unchanged in that case.
        if (effect == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown effect id '" + id + "'."));
            return 0;
        }

        // The command result is the number of entities ActiveEffects reports as affected.
        int affected = ActiveEffects.apply(level, effect, id, amplifier);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Applying " + id + " (amplifier " + amplifier + ") to " + affected
                        + " entities in the dungeon dimension until removed (persists through restarts)."), true);
        return affected;
    }

    private static int removeEffect(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        ResourceLocation idLoc = ResourceLocationArgument.m_107011_(ctx, "id");
        String id = idLoc.toString();

        // Same unknown-id check as applyEffect, so removal with a mistyped id reports an error
        // instead of silently affecting nothing.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(idLoc);
        if (effect == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown effect id '" + id + "'."));
            return 0;
        }

        int affected = ActiveEffects.remove(level, effect, id);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Removed " + id + " from " + affected + " entities in the dungeon dimension."), true);
        return affected;
    }

    // ---------------- reloadConfig ----------------

    /**
     * Reloads the loot and mob-spawn config through {@link ConfigManager} so edits take effect without a restart.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        // Counts in the message are read after the reload finishes, so they describe the newly
        // loaded config.
        ConfigManager.loadOrCreate();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "tdungeons config reloaded: " + ConfigManager.loot().entries.size() + " loot entries, "
                        + ConfigManager.mobs().totalEntries() + " mob entries in "
                        + ConfigManager.mobs().pools.size() + " pool(s)."), true);
        return 1;
    }

    // ---------------- floorSpawns ----------------

    private static int floorSpawns(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        String name = StringArgumentType.getString(ctx, "dungeonName");
        DungeonSavedData.Entry entry = DungeonSavedData.get(level).entry(name);
        // An entry that exists but has no recorded floors is reported the same way as a missing
        // dungeon.
        if (entry == null || entry.floorSpawns.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No floor spawns stored for dungeon '" + name + "'."));
            return 0;
        }

        StringBuilder sb = new StringBuilder("Floor spawns for '" + name + "':");
        // One line per recorded floor, in the iteration order of the floorSpawns map.
        for (Map.Entry<Integer, BlockPos> spawn : entry.floorSpawns.entrySet()) {
            sb.append("\n  floor ").append(spawn.getKey()).append(": ").append(spawn.getValue().m_123344_());
        }
        // Sent with false as the second argument, unlike the other commands' messages, because
        // this is a read-only listing.
        ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        // Returns the number of recorded floors.
        return entry.floorSpawns.size();
    }

    // ---------------- tpPlayer ----------------

    private static int tpPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
        String name = StringArgumentType.getString(ctx, "dungeonName");
        int floor = IntegerArgumentType.getInteger(ctx, "floor");

        DungeonSavedData.Entry entry = DungeonSavedData.get(level).entry(name);
        if (entry == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No dungeon named '" + name + "'."));
            return 0;
        }
        // The int floor is boxed to an Integer key. A floor beyond the dungeon's recorded floors,
        // or any floor never stored, yields null.
        BlockPos pos = entry.floorSpawns.get(floor);
        if (pos == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No spawn recorded for floor " + floor + " of dungeon '" + name + "'."));
            return 0;
        }

        // Keep the player's current yaw/pitch.
        player.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Teleported " + player.m_7755_().getString() + " to floor " + floor + " of dungeon '" + name + "' (" + pos.m_123344_() + ")."), true);
        return 1;
    }

    // ---------------- clearDungeon ----------------

    /**
     * Clears dungeons like {@code respawnDungeon} does WITHOUT regenerating anything: every non-player entity &
     * entity-holder block, every chest, and the blocks of the recorded bounded area emptied
     * chunk-by-chunk through {@link DungeonBuildScheduler}.
     *
     * <p>Target: one dungeon by name, or all of them (the default, also selected explicitly by
     * {@code all}). An unknown name only reports an error.
     */
    private static int clearDungeon(CommandContext<CommandSourceStack> ctx, String nameOrNull) {
        ServerLevel level = dungeonLevel(ctx);
        if (level == null) return 0;

        DungeonSavedData data = DungeonSavedData.get(level);
        // For the all case the names are copied into a new list, because the loop below calls
        // data.remove while iterating the targets.
        List<String> targets = nameOrNull != null ? List.of(nameOrNull) : new ArrayList<>(data.names());
        // An empty saved-data set and an unknown single name both end the command before anything
        // is killed or cleared.
        if (targets.isEmpty() || (nameOrNull != null && !data.has(nameOrNull))) {
            ctx.getSource().m_81352_(Component.m_237113_(nameOrNull != null
                    ? "No dungeon named '" + nameOrNull + "'." : "No dungeons have been generated."));
            return 0;
        }

        // As in respawnDungeon, entities, holders and chests are wiped across the whole dimension
        // even when only one dungeon is named.
        killEntitiesAndHolders(level);
        MarkerProcessor.clearAllChests(level);

        List<Runnable> jobs = new ArrayList<>();
        for (String name : targets) {
            DungeonSavedData.Entry entry = data.entry(name);
            // Jobs from every target are merged into one list and run as a single batch, so
            // overlapping bounds simply clear the shared chunks twice.
            if (entry != null) jobs.addAll(buildClearJobs(level, entry.min, entry.max));
            data.remove(name);
        }

        CommandSourceStack source = ctx.getSource();
        String what = nameOrNull != null ? "'" + nameOrNull + "'" : targets.size() + " dungeon(s)";
        // The "Cleared" message comes from the scheduler callback once every chunk job has run.
        // The "Clearing" message below is sent immediately.
        DungeonBuildScheduler.start(List.of(jobs), 0,
                () -> source.m_288197_(() -> Component.m_237113_("Cleared " + what + "."), true));
        ctx.getSource().m_288197_(() -> Component.m_237113_("Clearing " + what + " (" + jobs.size() + " chunk(s) queued)..."), true);
        // The result counts dungeons targeted, not chunks queued.
        return targets.size();
    }

    /** One clear job per chunk that overlaps the bounds: empties the bounded region within that chunk. */
    private static List<Runnable> buildClearJobs(ServerLevel level, BlockPos min, BlockPos max) {
        List<Runnable> jobs = new ArrayList<>();
        // Y is clamped to the level's build range so that clearChunk never touches a section
        // outside it. Example: a stored min Y of -80 in a level whose lower limit is -64 becomes
        // -64.
        int minY = Math.max(min.m_123342_(), level.m_141937_());
        int maxY = Math.min(max.m_123342_(), level.m_151558_() - 1);
        // Shifting by 4 converts block coordinates to chunk coordinates and rounds toward negative
        // infinity. Example: X from -5 to 20 gives chunks -1, 0 and 1.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                // Copied into new locals because the loop variables change and the lambda needs
                // fixed values.
                int chunkX = cx, chunkZ = cz;
                jobs.add(() -> clearChunk(level, chunkX, chunkZ, min, max, minY, maxY));
            }
        }
        return jobs;
    }

    /**
     * Clears the intersection of the bounds with one chunk. Example: for chunk -1 with bounds X -5
     * to 20, fromX is max(-5, -16) = -5 and toX is min(20, -1) = -1.
     */
    private static void clearChunk(ServerLevel level, int cx, int cz, BlockPos min, BlockPos max, int minY, int maxY) {
        LevelChunk chunk = level.m_6325_(cx, cz);
        int fromX = Math.max(min.m_123341_(), cx << 4), toX = Math.min(max.m_123341_(), (cx << 4) + 15);
        int fromZ = Math.max(min.m_123343_(), cz << 4), toZ = Math.min(max.m_123343_(), (cz << 4) + 15);

        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Walks the 16-block sections that cover minY to maxY. Sections whose index falls outside
        // the chunk's section count are skipped.
        for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
            int idx = chunk.m_151566_(sy);
            if (idx < 0 || idx >= chunk.m_151559_()) continue;
            LevelChunkSection sec = chunk.m_183278_(idx);
            if (sec.m_188008_()) continue; // already all air
            // Limits Y to the part of the range inside this section. Example: minY -64, maxY 10
            // and sy -4 give yLo -64 and yHi -49.
            int yLo = Math.max(minY, sy << 4), yHi = Math.min(maxY, (sy << 4) + 15);
            for (int y = yLo; y <= yHi; y++) {
                for (int x = fromX; x <= toX; x++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        pos.m_122178_(x, y, z);
                        // Only blocks that fail the check on the current state are rewritten, so
                        // positions already in that state cause no block update.
                        if (!chunk.m_8055_(pos).m_60795_()) {
                            level.m_7731_(pos, air, 18); // notify clients, skip neighbour shape updates
                        }
                    }
                }
            }
        }
    }
}
