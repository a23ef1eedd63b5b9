// Stand-in for Forge's SimpleChannel: encodes, decodes and handles registered messages between the client and the server.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.put(type, new Message<>(index, encoder, decoder, handler));
    }

    /** Sends from the client to the server, as the client's connected player. */
    public <M> void sendToServer(M message) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection == null) throw new IllegalStateException("Not connected to a server on channel " + name);
        deliver(message, new NetworkEvent.Context((ServerPlayer) connection.getPlayer()));
    }

    /** Sends from the server to a player; only the local client's player has a client to receive it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection != null && connection.getPlayer() == target.target()) deliver(message, new NetworkEvent.Context(null));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        // The message is encoded and decoded in memory and handled on the calling thread, where
        // Forge sends the bytes over the connection and the receiver decodes them on its network
        // thread.
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeVarInt(registered.index());
        registered.encoder().accept(message, buf);
        if (buf.readVarInt() != registered.index()) throw new IllegalStateException("Message index mismatch on " + name);
        registered.handler().accept(registered.decoder().apply(buf), () -> context);
    }
}
