/*
 * Checks what loading the mod registers: the six tdungeons gamerules with the holder range at 30,
 * and the entity_holder block, item and block entity type under one id. It also checks the config
 * screen factory exposed through ModLoadingContext. The test then connects an operator client,
 * opens the screen from that factory, and checks that loot data from the server shows up in it.
 */
package net.dorsarex.tdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dorsarex.tdungeons.block.EntityHolderBlockEntity;
import net.dorsarex.tdungeons.client.TDungeonsConfigScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ModLoadTest {

    @Test
    void loadingRegistersRulesBlockAndConfigScreen() {
        var server = TestHost.server();
        // 30 is the rule's value on a server where it was never changed; ConsoleTest sets 12 and
        // then puts 30 back.
        assertEquals(30, server.getGameRules().m_46215_(TDungeonsGameRules.ENTITY_HOLDER_RANGE));
        assertTrue(GameRules.keys().keySet().containsAll(java.util.List.of("tdungeonsRandomChestChance",
                "tdungeonsLockChestsByDefault", "tdungeonsMobSpawnChance", "tdungeonsEntityHolderRange",
                "tdungeonsBossRoomsPerFloor", "tdungeonsLootQualityScale")));

        // Block, item and block entity type must all be registered under tdungeons:entity_holder.
        ResourceLocation id = new ResourceLocation("tdungeons", "entity_holder");
        assertEquals(TDungeonsRegistry.ENTITY_HOLDER.get(), ForgeRegistries.BLOCKS.getValue(id));
        // The item found under the same id must be a BlockItem wrapping the registered block; the
        // cast throws otherwise.
        assertEquals(TDungeonsRegistry.ENTITY_HOLDER.get(),
                ((BlockItem) ForgeRegistries.ITEMS.getValue(id)).getBlock());
        assertEquals(TDungeonsRegistry.ENTITY_HOLDER_BE.get(), ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id));
        BlockPos pos = new BlockPos(0, 100, 0);
        // Setting the block's default state at y 100 must leave an EntityHolderBlockEntity there,
        // which EntityHolderBlock.m_142194_ returns for every position.
        TestHost.dungeon().m_7731_(pos, TDungeonsRegistry.ENTITY_HOLDER.get().m_49966_(), 2);
        assertInstanceOf(EntityHolderBlockEntity.class, TestHost.dungeon().m_7702_(pos));

        // The client's config screen, opened through the registered factory, gets the server's config over the channel.
        Main.connectClient(server, "Op", 2);
        // The client joined as Op with permission 2; ConfigScreenTest shows the server ignores
        // config requests from permission 0.
        var factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        Minecraft mc = Minecraft.m_91087_();
        // The factory is called with null as the parent screen.
        mc.m_91152_(factory.screenFunction().apply(mc, null));
        TDungeonsConfigScreen screen = assertInstanceOf(TDungeonsConfigScreen.class, mc.f_91080_);
        // A row starting with minecraft:iron_ingot, which is in the default chest loot, shows that
        // the server's config reached the screen.
        assertTrue(screen.renderText().stream().anyMatch(s -> s.startsWith("minecraft:iron_ingot")));
        // Closing the screen keeps later tests from starting with it open.
        mc.m_91152_(null);
    }
}
