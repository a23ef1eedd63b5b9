// Stand-in for Minecraft's ServerPlayer: a connected player; its chat goes to the console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    @Override
    public boolean m_20310_(int level) {
        return server.getProfilePermissions(m_36316_()) >= level;
    }

    @Override
    public void m_213846_(Component message) {
        server.printToConsole("[to " + m_36316_().getName() + "] " + message.getString());
    }

    /** Moves the player, into another level if it differs (joining it like a fresh entity). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo
        m_7678_(x, y, z, yRot, xRot);
        if (level != m_9236_()) {
            m_9236_().removeEntity(this);
            level.m_7967_(this);
        }
    }

    /** Breaks a block as a player does; BlockEvent.BreakEvent may cancel it. */
    public boolean breakBlock(BlockPos pos) {
        BlockState state = m_9236_().m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(m_9236_(), pos, state, this))) return false;
        return m_9236_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Places a block as a player does; BlockEvent.EntityPlaceEvent may cancel it. */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(m_9236_(), pos, state, this))) return false;
        return m_9236_().m_7731_(pos, state, 3);
    }

    /** Uses a held item (right click); PlayerInteractEvent.RightClickItem may cancel it. */
    public boolean useItem(ItemStack stack) {
        return !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(this, stack));
    }
}
