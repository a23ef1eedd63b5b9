package net.dorsarex.tdungeons.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Runs the dungeon build jobs spread over server ticks, either one job every few ticks or as
 * many as fit in a per-tick time budget, so the build doesn't stall the server.
 */
public final class DungeonBuildScheduler {

    private DungeonBuildScheduler() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Log progress every 200 ticks (~10 seconds). */
    private static final int PROGRESS_INTERVAL_TICKS = 200;

    /**
     * Only the head batch is drained. An empty batch is never stored: start skips empty ones, and
     * both run paths pop a batch once it empties.
     */
    private static final Deque<Deque<Runnable>> batches = new ArrayDeque<>();

    /** Ticks to wait between consecutive jobs; zero runs jobs within a time budget instead. */
    private static int delayTicks = 0;

    /** Ticks left before the next job may run. */
    private static int cooldown = 0;

    private static Runnable onComplete;
    private static int totalJobs = 0;
    private static int executed = 0;
    private static int ticksRunning = 0;

    /**
     * Starts running the given job batches, replacing whatever was scheduled before. Each
     * batch's jobs keep their order, and the batches run one after the other. Empty batches
     * are skipped.
     */
    public static void start(List<List<Runnable>> jobBatches, int ticksBetweenJobs, Runnable onComplete) {
        // Discards the previous jobs and drops the previous onComplete without running it. If
        // every batch is empty, nothing is queued, the tick handler returns early, and this
        // onComplete never runs.
        stop();

        int queued = 0;
        for (List<Runnable> batch : jobBatches) {
            if (!batch.isEmpty()) {
                batches.add(new ArrayDeque<>(batch));
                queued += batch.size();
            }
        }
        // A negative delay is treated as zero, which selects time-budget mode.
        DungeonBuildScheduler.delayTicks = Math.max(ticksBetweenJobs, 0);
        DungeonBuildScheduler.cooldown = 0;
        DungeonBuildScheduler.onComplete = onComplete;
        DungeonBuildScheduler.totalJobs = queued;
        DungeonBuildScheduler.executed = 0;
        DungeonBuildScheduler.ticksRunning = 0;
    }

    /**
     * Drops any pending jobs and completion callback. Returns the number of jobs that were
     * discarded without being executed.
     */
    public static int stop() {
        int discarded = 0;
        for (Deque<Runnable> batch : batches) {
            discarded += batch.size();
        }
        // totalJobs here is still the total from the previous start.
        if (discarded > 0) {
            LOGGER.info("Cancelled dungeon build with {} of {} job(s) still pending.", discarded, totalJobs);
        }
        batches.clear();
        onComplete = null;
        cooldown = 0;
        return discarded;
    }

    public static boolean isRunning() {
        return !batches.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || batches.isEmpty()) {
            return;
        }

        // Counts only ticks with pending jobs, cooldown ticks included; progress is logged at 200,
        // 400 and so on.
        ticksRunning++;
        if (ticksRunning % PROGRESS_INTERVAL_TICKS == 0) {
            LOGGER.info("Dungeon build progress: {}/{} job(s).", executed, totalJobs);
        }

        // With delayTicks 3, one job runs and then three ticks are skipped, giving one job every 4
        // ticks.
        if (cooldown > 0) {
            cooldown--;
            return;
        }

        if (delayTicks > 0) {
            runOne();
            cooldown = delayTicks;
        } else {
            // No delay configured - run as many jobs of the head batch as fit in the time budget.
            long budgetNanos = 15_000_000L;
            long start = System.nanoTime();
            Deque<Runnable> batch = batches.peek();
            // Only the head batch runs here; even with budget left, the next batch waits for the
            // next tick.
            while (batch != null && !batch.isEmpty() && (System.nanoTime() - start) < budgetNanos) {
                batch.poll().run();
                executed++;
            }
            // If the peeked batch is now empty, pop it so the next batch starts on the next tick.
            if (batch != null && batch.isEmpty()) {
                batches.poll();
            }
        }

        if (batches.isEmpty() && onComplete != null) {
            LOGGER.info("Dungeon build complete: {}/{} job(s) executed.", executed, totalJobs);
            // onComplete is cleared before the callback runs, so a callback that calls start keeps
            // its new onComplete and the old one cannot run twice.
            Runnable callback = onComplete;
            onComplete = null;
            callback.run();
        }
    }

    /** Execute one job from the current head batch, popping the batch when empty. */
    private static void runOne() {
        Deque<Runnable> batch = batches.peek();
        if (batch != null) {
            Runnable job = batch.poll();
            if (job != null) {
                job.run();
                executed++;
            }
            if (batch.isEmpty()) {
                batches.poll();
            }
        }
    }
}
