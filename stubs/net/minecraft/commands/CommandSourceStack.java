// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which permission.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final BlockPos position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, BlockPos position, ServerLevel level, int permission,
                              String textName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) { // hasPermission
        return permission >= level;
    }

    /**
     * Unlike Minecraft, the message is not coloured red.
     */
    public void m_81352_(Component message) { // sendFailure
        source.m_213846_(message);
    }

    /** Sends the message to this source; with allowLogging, a player's command is also logged to the console. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { // sendSuccess
        Component component = message.get();
        source.m_213846_(component);
        // Unlike Minecraft, this line only goes to the console and never to other operators.
        if (allowLogging && source != server) server.printToConsole("[" + textName + ": " + component.getString() + "]");
    }

    public MinecraftServer m_81377_() { // getServer
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getPosition() {
        return position;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
