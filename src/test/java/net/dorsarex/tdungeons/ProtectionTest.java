/*
 * Compares the dungeon dimension's protections with the same actions in the overworld. It covers
 * block placing and breaking by a permission-0 player against a permission-2 one, an explosion,
 * use of item f_42584_ against bread, and damage of type f_268724_ to pigs. Every player and mob
 * made here is handled with m_146870_ at the end of its test, because all tests share one server.
 */
package net.dorsarex.tdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ProtectionTest {
    private final ServerLevel dungeon = TestHost.dungeon();
    private final ServerLevel overworld = TestHost.server().overworld();

    @Test
    void onlyOperatorsChangeDungeonBlocksAndNobodyPearlsOrBlowsThemUp() {
        // x and z of 4000 stay clear of the coordinates the other tests place holders and dungeons
        // at.
        BlockPos pos = new BlockPos(4000, 10, 4000);
        ServerPlayer guest = TestHost.server().join("Guest", 0);
        // Permission 2 may change dungeon blocks; the permission-0 guest is refused both placing
        // and breaking.
        ServerPlayer op = TestHost.server().join("Builder", 2);
        guest.m_8999_(dungeon, 4000, 11, 4000, 0, 0);
        op.m_8999_(dungeon, 4000, 11, 4000, 0, 0);

        assertFalse(guest.placeBlock(pos, Blocks.STONE.m_49966_()));
        assertTrue(op.placeBlock(pos, Blocks.STONE.m_49966_()));
        assertFalse(guest.breakBlock(pos));
        // The operator's stone must survive a power-2 explosion inside the dungeon.
        dungeon.explode(pos, 2);
        assertTrue(dungeon.m_8055_(pos).m_60713_(Blocks.STONE));
        assertTrue(op.breakBlock(pos));
        // In the dungeon the guest is refused item f_42584_, while ordinary items such as bread
        // still work.
        assertFalse(guest.useItem(new ItemStack(Items.f_42584_)));
        assertTrue(guest.useItem(new ItemStack(Items.BREAD)));

        // At the same coordinates in the overworld none of these rules apply: the guest places,
        // uses f_42584_, and the explosion leaves the position empty.
        guest.m_8999_(overworld, 4000, 11, 4000, 0, 0);
        assertTrue(guest.placeBlock(pos, Blocks.STONE.m_49966_()));
        assertTrue(guest.useItem(new ItemStack(Items.f_42584_)));
        overworld.explode(pos, 2);
        assertTrue(overworld.m_8055_(pos).m_60795_());
        guest.m_146870_();
        op.m_146870_();
    }

    @Test
    void voidDamageIsCancelledOnlyInTheDungeon() {
        Mob inDungeon = EntityType.PIG.m_20615_(dungeon);
        dungeon.m_7967_(inDungeon);
        Mob outside = EntityType.PIG.m_20615_(overworld);
        overworld.m_7967_(outside);

        // Refused in the dungeon: hurt returns false and the pig keeps its full 20 health.
        assertFalse(inDungeon.hurt(new DamageSource(DamageTypes.f_268724_), 5));
        assertEquals(20, inDungeon.getHealth());
        // Other damage types still hurt the same pig, so only this one type is blocked.
        assertTrue(inDungeon.hurt(new DamageSource(DamageTypes.GENERIC), 5));
        // The same type hurts a pig outside the dungeon.
        assertTrue(outside.hurt(new DamageSource(DamageTypes.f_268724_), 5));
        inDungeon.m_146870_();
        outside.m_146870_();
    }
}
