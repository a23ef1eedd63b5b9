package net.dorsarex.tdungeons.dungeon;

import java.util.Map;

import net.dorsarex.tdungeons.commands.TDungeonsCommand;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Mob effects applied to every living entity in the dungeon dimension.
 *
 * <p>The active effects are persisted in {@link ActiveEffectsData} and reapplied with a short
 * duration every few ticks, so they stay on while active and expire on their own shortly
 * after being removed.</p>
 */
public final class ActiveEffects {

    private ActiveEffects() {}

    /** Reapply interval, in ticks. */
    private static final int REAPPLY_INTERVAL_TICKS = 10;
    /** Effect duration; above the reapply interval so it never lapses between reapplications. */
    private static final int DURATION_TICKS = 60;

    /**
     * Server ticks since the last reapplication; it is reset to zero on reaching
     * REAPPLY_INTERVAL_TICKS, so effects are reapplied on every 10th END tick.
     */
    private static int cooldown = 0;

    /** Persists the effect for the dungeon, applies it to everything loaded right now. */
    public static int apply(ServerLevel level, MobEffect effect, String id, int amplifier) {
        ActiveEffectsData.get(level).put(id, amplifier);
        return applyToAll(level, effect, amplifier);
    }

    /** Forgets the effect for the dungeon, strips it from everything loaded right now. */
    public static int remove(ServerLevel level, MobEffect effect, String id) {
        ActiveEffectsData.get(level).remove(id);
        return removeFromAll(level, effect);
    }

    /** Keeps every active effect alive on every entity between reapplications. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The counter only advances in the END phase, because the phase check short-circuits
        // first. The 60-tick duration leaves a 50-tick margin over the 10-tick interval, so an
        // effect dropped from the data lingers for at most 60 ticks.
        if (event.phase != TickEvent.Phase.END || ++cooldown < REAPPLY_INTERVAL_TICKS) {
            return;
        }
        cooldown = 0;

        ServerLevel level = dungeonLevel();
        // Null when no server is current; the tick is then skipped and the counter stays at zero.
        if (level == null) {
            return;
        }
        for (Map.Entry<String, Integer> e : ActiveEffectsData.get(level).effects().entrySet()) {
            // Stored ids that no longer resolve to a registered effect are skipped here but stay
            // in the data.
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(e.getKey()));
            if (effect != null) {
                applyToAll(level, effect, e.getValue());
            }
        }
    }

    /** A living entity that joins the dungeon dimension gets the active effects straight away. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only living entities joining the dungeon level are handled; anything else gets nothing.
        if (event.getLevel().f_46443_
                || event.getLevel().m_46472_() != TDungeonsCommand.DUNGEON_LEVEL
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        ServerLevel level = (ServerLevel) event.getLevel();
        for (Map.Entry<String, Integer> e : ActiveEffectsData.get(level).effects().entrySet()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(e.getKey()));
            if (effect != null) {
                living.m_7292_(new MobEffectInstance(effect, DURATION_TICKS, e.getValue(), false, false, true));
            }
        }
    }

    /**
     * Counts every living entity touched, whether or not it already had the effect; this count is
     * what apply returns.
     */
    private static int applyToAll(ServerLevel level, MobEffect effect, int amplifier) {
        int affected = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living) {
                living.m_7292_(new MobEffectInstance(effect, DURATION_TICKS, amplifier, false, false, true));
                affected++;
            }
        }
        return affected;
    }

    /**
     * Counts only entities for which the call reported a change.
     */
    private static int removeFromAll(ServerLevel level, MobEffect effect) {
        int affected = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && living.m_21195_(effect)) {
                affected++;
            }
        }
        return affected;
    }

    private static ServerLevel dungeonLevel() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.m_129880_(TDungeonsCommand.DUNGEON_LEVEL) : null;
    }
}
