/*
 * Checks the applyEffect and removeEffect commands on pigs in the dungeon. An applied effect
 * reaches mobs already there, stays on over time, comes back after manual removal, and after a
 * restart reaches newly spawned mobs. removeEffect ends this. A second test checks that a
 * dungeon's floor spawn record reads the same after a restart.
 */
package net.dorsarex.tdungeons.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorsarex.tdungeons.TestHost;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class ActiveEffectsTest {

    private static Mob pig() {
        Mob pig = EntityType.PIG.m_20615_(TestHost.dungeon());
        TestHost.dungeon().m_7967_(pig);
        return pig;
    }

    @Test
    void appliedEffectsStayOnReachNewcomersAndSurviveARestart() {
        Mob early = pig();
        // The pig that exists before the command gets amplifier 1 at once.
        List<String> replies = TestHost.run("tdungeons applyEffect minecraft:speed 1");
        assertTrue(replies.get(0).startsWith("Applying minecraft:speed (amplifier 1) to "), replies.get(0));
        assertEquals(1, early.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());

        // Reapplied every 10 ticks with a 60-tick duration, so it outlasts its duration and comes back when stripped.
        TestHost.tick(100);
        assertNotNull(early.getEffect(MobEffects.MOVEMENT_SPEED));
        // Removed by hand, the effect is back within the 10-tick reapply period.
        early.m_21195_(MobEffects.MOVEMENT_SPEED);
        TestHost.tick(10);
        assertNotNull(early.getEffect(MobEffects.MOVEMENT_SPEED));

        TestHost.restart();
        // A pig made after the restart still gets the effect, so the applied effect was kept
        // across the restart.
        Mob late = pig();
        assertEquals(1, late.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());

        assertEquals(List.of("Removed minecraft:speed from 1 entities in the dungeon dimension."),
                TestHost.run("tdungeons removeEffect minecraft:speed"));
        assertNull(late.getEffect(MobEffects.MOVEMENT_SPEED));
        // Removal also stops the reapplying: 20 ticks later the pig still has no effect.
        TestHost.tick(20);
        assertNull(late.getEffect(MobEffects.MOVEMENT_SPEED));
        // An unknown effect id is reported, not applied.
        assertEquals(List.of("Unknown effect id 'minecraft:nope'."), TestHost.run("tdungeons applyEffect minecraft:nope 0"));
        late.m_146870_();
    }

    @Test
    void dungeonRecordsSurviveARestart() {
        // Floor 1's recorded spawn must be equal after the restart.
        TestHost.generate("1 1 0 kept 2400 0 2400");
        var spawn = TestHost.entry("kept").floorSpawns.get(1);
        TestHost.restart();
        assertEquals(spawn, TestHost.entry("kept").floorSpawns.get(1));
    }
}
