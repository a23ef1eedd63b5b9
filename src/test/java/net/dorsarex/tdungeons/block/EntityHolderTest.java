/*
 * Exercises entity holder blocks made with EntityHolderIndex.place from a mob's saved data in the
 * dungeon level. When a player that is not a spectator comes within range, the holder block
 * becomes air and a live mob tagged DORMANT_TAG appears on its position. Once the player moves
 * away, the mob is gone and its data is back in an EntityHolderBlockEntity at the same spot. A
 * mount keeps its rider through both steps. Each test ends with EntityHolderIndex.clearAll so its
 * holders do not linger in the level the other tests share.
 */
package net.dorsarex.tdungeons.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.dorsarex.tdungeons.TDungeonsRegistry;
import net.dorsarex.tdungeons.TestHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

class EntityHolderTest {
    private final ServerLevel level = TestHost.dungeon();

    /**
     * The zombie only supplies saved data for the holder; it is not added to the level here.
     */
    private BlockPos holder(BlockPos pos) {
        Mob zombie = EntityType.ZOMBIE.m_20615_(level);
        CompoundTag data = new CompoundTag();
        zombie.m_20223_(data);
        EntityHolderIndex.place(level, pos, data);
        return pos;
    }

    /**
     * Released mobs are found by DORMANT_TAG, which ordinary mobs in the level do not carry.
     */
    private List<Entity> dormantMobs() {
        List<Entity> mobs = new java.util.ArrayList<>();
        level.m_8583_().forEach(e -> {
            if (e.m_19880_().contains(EntityHolderIndex.DORMANT_TAG)) mobs.add(e);
        });
        return mobs;
    }

    @Test
    void holdersReleaseNearPlayersAndRecaptureWhenTheyLeave() {
        // The range is a box: 30 blocks out on x and z still counts, 6 blocks up does not.
        BlockPos inRange = holder(new BlockPos(3030, 10, 3030));
        // At y 16, six above the player's y of 10, this holder must stay a block even after the
        // player becomes active.
        BlockPos tooHigh = holder(new BlockPos(3000, 16, 3000));
        ServerPlayer player = TestHost.server().join("Walker", 0);
        player.setSpectator(true);
        player.m_8999_(level, 3000.5, 10, 3000.5, 0, 0);
        TestHost.tick(20);
        // Spectator mode is on for the first 20 ticks, so no holder may release even though one is
        // in range.
        assertTrue(dormantMobs().isEmpty(), "spectators release nothing");

        player.setSpectator(false);
        TestHost.tick(20);
        // Only the in-range holder released: exactly one dormant mob stands on the holder's
        // position, and that block is now air.
        Entity mob = dormantMobs().get(0);
        assertEquals(1, dormantMobs().size());
        assertEquals(inRange, mob.m_20183_());
        assertTrue(level.m_8055_(inRange).m_60795_());
        assertTrue(level.m_8055_(tooHigh).m_60713_(TDungeonsRegistry.ENTITY_HOLDER.get()));
        // post returns true when the event is cancelled: drops are cancelled for the released
        // zombie but not for a plain one.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingDropsEvent((Mob) mob)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(EntityType.ZOMBIE.m_20615_(level))));

        // Moving to 3100 puts the player 70 blocks past the holder on x and z, well beyond the
        // 30-block range.
        player.m_8999_(level, 3100.5, 10, 3100.5, 0, 0);
        TestHost.tick(20);
        assertFalse(mob.m_6084_());
        // The recaptured block entity holds zombie data again, read from its id tag.
        EntityHolderBlockEntity recaptured = assertInstanceOf(EntityHolderBlockEntity.class, level.m_7702_(inRange));
        assertEquals("minecraft:zombie", recaptured.getEntityData().m_128461_("id"));
        player.m_146870_();
        EntityHolderIndex.clearAll(level);
    }

    @Test
    void ridersComeOutAndGoBackWithTheirMount() {
        // The spider's data is saved after the skeleton is attached to it with m_20329_, so the
        // data carries the rider for the holder.
        Mob spider = EntityType.SPIDER.m_20615_(level);
        EntityType.SKELETON.m_20615_(level).m_20329_(spider);
        CompoundTag data = new CompoundTag();
        spider.m_20223_(data);
        BlockPos pos = new BlockPos(5000, 10, 5000);
        EntityHolderIndex.place(level, pos, data);
        ServerPlayer player = TestHost.server().join("Rider", 0);
        player.m_8999_(level, 5000.5, 10, 5000.5, 0, 0);
        TestHost.tick(20);
        Entity mount = dormantMobs().get(0);
        Entity rider = mount.m_20197_().get(0);
        // The rider taken from the released mount must be the same object the level returns for
        // its id.
        assertEquals(rider, level.m_8791_(rider.m_20148_()));

        player.m_8999_(level, 5100.5, 10, 5100.5, 0, 0);
        TestHost.tick(20);
        // After the player leaves, the rider is gone too, and the stored data again lists exactly
        // one Passengers entry.
        assertFalse(rider.m_6084_());
        EntityHolderBlockEntity recaptured = assertInstanceOf(EntityHolderBlockEntity.class, level.m_7702_(pos));
        assertEquals(1, recaptured.getEntityData().m_128437_("Passengers", Tag.TAG_COMPOUND).size());
        player.m_146870_();
        EntityHolderIndex.clearAll(level);
    }
}
