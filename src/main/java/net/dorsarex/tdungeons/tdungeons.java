/*
 * Sets up the mod: the constructor registers game rules, deferred registers and event listeners,
 * and the instance handlers load config before a server starts, add commands and guard the
 * dimension named by TDungeonsCommand.DUNGEON_LEVEL. In that dimension, only players with
 * permission level 2 may break or place blocks or use the checked item, explosions break no
 * blocks, and one damage type is cancelled. A client-only nested class adds the config screen.
 */
package net.dorsarex.tdungeons;

import com.mojang.logging.LogUtils;

import net.dorsarex.tdungeons.block.EntityHolderIndex;
import net.dorsarex.tdungeons.client.TDungeonsConfigScreen;
import net.dorsarex.tdungeons.commands.TDungeonsCommand;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.dorsarex.tdungeons.dungeon.ActiveEffects;
import net.dorsarex.tdungeons.dungeon.DungeonBuildScheduler;
import net.dorsarex.tdungeons.dungeon.PieceExtractor;
import net.dorsarex.tdungeons.network.TDungeonsNetwork;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(tdungeons.MODID)
public class tdungeons {

    public static final String MODID = "tdungeons";
    private static final Logger LOGGER = LogUtils.getLogger();

    public tdungeons(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();

        // Calling init forces TDungeonsGameRules to initialize, which runs its static key
        // registrations; it comes first so those keys exist before anything else is set up.
        TDungeonsGameRules.init();
        TDungeonsRegistry.register(modEventBus);

        // Accepts any remote version string on either side, so a client or server lacking the mod
        // is not flagged as incompatible.
        context.registerExtensionPoint(IExtensionPoint.DisplayTest.class,
                () -> new IExtensionPoint.DisplayTest(() -> "ANY", (remote, isServer) -> true));

        modEventBus.addListener(this::commonSetup);
        // Registering the instance subscribes its non-static handlers, while the three classes
        // below are registered as classes, which subscribes only their static ones, such as
        // EntityHolderIndex's tick, join and drops handlers.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(DungeonBuildScheduler.class);
        MinecraftForge.EVENT_BUS.register(EntityHolderIndex.class);
        MinecraftForge.EVENT_BUS.register(ActiveEffects.class);

        modEventBus.addListener(this::addCreative);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(TDungeonsNetwork::register);
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {}

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {}

    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Runs each time a server is about to start, so config and default pieces are in place
        // before that server loads.
        ConfigManager.loadOrCreate();
        PieceExtractor.extractDefaults();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        TDungeonsCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Only the one damage type checked here is cancelled, and only for entities in the dungeon
        // dimension.
        if (event.getSource().m_276093_(DamageTypes.f_268724_)
                && event.getEntity().m_9236_().m_46472_() == TDungeonsCommand.DUNGEON_LEVEL) {
            event.setCanceled(true);
        }
    }

    /** True in the dungeon dimension for any actor that is not a player with permission level 2. */
    private static boolean isProtected(LevelAccessor level, Entity actor) {
        // A LevelAccessor that is not a Level is never protected, and a null actor fails the
        // Player pattern, so it counts as protected in the dungeon dimension.
        return level instanceof Level l
                && l.m_46472_() == TDungeonsCommand.DUNGEON_LEVEL
                && !(actor instanceof Player player && player.m_20310_(2));
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (isProtected(event.getLevel(), event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // EntityPlaceEvent fires for any placing entity, so non-player entities are blocked too.
        if (isProtected(event.getLevel(), event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onEnderPearlUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getItemStack().m_150930_(Items.f_42584_) && isProtected(event.getLevel(), event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        // Clearing the affected list leaves the blast's effect on entities but destroys no blocks,
        // whatever its source, ops included.
        if (event.getLevel().m_46472_() == TDungeonsCommand.DUNGEON_LEVEL) event.getAffectedBlocks().clear();
    }

    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Runs only on the client; the factory builds a TDungeonsConfigScreen with the screen
            // that opened it as its parent.
            ModLoadingContext.get().registerExtensionPoint(
                    ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(
                            (mc, parent) -> new TDungeonsConfigScreen(parent)));
        }
    }
}
