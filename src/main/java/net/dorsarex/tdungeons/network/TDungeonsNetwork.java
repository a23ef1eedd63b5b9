/*
 * Defines a Forge SimpleChannel and three packets that let a client read and replace the server's
 * tdungeons loot and mob config as two JSON strings. register() binds each packet class to a
 * numeric id with its encode, decode and handle methods. Each handler queues its work on the main
 * thread. The request handler replies with S2CConfigData built from ConfigManager's current JSON,
 * the data handler passes both strings to ClientPacketHandler, and the save handler feeds them to
 * ConfigManager.applyFromJson and reports the outcome in chat.
 */
package net.dorsarex.tdungeons.network;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

import net.dorsarex.tdungeons.client.ClientPacketHandler;
import net.dorsarex.tdungeons.config.ConfigManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * The tdungeons config sync channel. Protocol version "1" on both sides,
 * so client and server must both run the mod.
 *
 * The client sends C2SRequestConfig, the server answers with S2CConfigData;
 * C2SSaveConfig pushes an edited config back to the server.
 */
public final class TDungeonsNetwork {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TDungeonsNetwork() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PROTOCOL = "1";

    /**
     * Both acceptance predicates test exact equality with PROTOCOL, so changing that string makes
     * builds with different values refuse each other's channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("tdungeons", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /** Register all packets. */
    public static void register() {
        // Post-increment hands out ids 0, 1 and 2 in call order, so reordering these calls
        // renumbers the packets and both sides must register in the same order.
        int id = 0;
        CHANNEL.registerMessage(id++, C2SRequestConfig.class,
                C2SRequestConfig::encode, C2SRequestConfig::decode, C2SRequestConfig::handle);
        CHANNEL.registerMessage(id++, S2CConfigData.class,
                S2CConfigData::encode, S2CConfigData::decode, S2CConfigData::handle);
        CHANNEL.registerMessage(id++, C2SSaveConfig.class,
                C2SSaveConfig::encode, C2SSaveConfig::decode, C2SSaveConfig::handle);
    }

    /**
     * Encodes as UTF-8 bytes, which readString decodes with the same charset; value must be
     * non-null because getBytes is called on it.
     */
    private static void writeString(FriendlyByteBuf buf, String value) {
        buf.m_130087_(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String readString(FriendlyByteBuf buf) {
        return new String(buf.m_130052_(), StandardCharsets.UTF_8);
    }

    // ---- client -> server: "send me the live tdungeons config" ----
    // Requires operator permission level 2.
    public static class C2SRequestConfig {
        public C2SRequestConfig() {}

        /**
         * The request carries no payload, so nothing is written and decode just builds a fresh
         * instance.
         */
        public void encode(FriendlyByteBuf buf) {}

        public static C2SRequestConfig decode(FriendlyByteBuf buf) {
            return new C2SRequestConfig();
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                // A missing sender or a failed m_20310_(2) check logs a warning and returns
                // without sending any reply.
                if (sender == null || !sender.m_20310_(2)) {
                    LOGGER.warn("Ignoring tdungeons config request from non-operator {}.",
                            sender == null ? "<unknown>" : sender.m_36316_().getName());
                    return;
                }
                // The reply goes only to the requesting player, with the JSON ConfigManager holds
                // at the moment the queued work runs.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                        new S2CConfigData(ConfigManager.lootJson(), ConfigManager.mobsJson()));
            });
            // Marked handled right away, before the queued work has run.
            ctx.get().setPacketHandled(true);
        }
    }

    // ---- server -> client: the live config, as JSON ----
    public static class S2CConfigData {
        public final String lootJson;
        public final String mobsJson;

        public S2CConfigData(String lootJson, String mobsJson) {
            this.lootJson = lootJson;
            this.mobsJson = mobsJson;
        }

        public void encode(FriendlyByteBuf buf) {
            writeString(buf, lootJson);
            writeString(buf, mobsJson);
        }

        public static S2CConfigData decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the first string read becomes lootJson,
            // matching the order encode writes them.
            return new S2CConfigData(readString(buf), readString(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier keeps ClientPacketHandler from being touched unless this runs on
            // the client distribution.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandler.handleConfigData(lootJson, mobsJson)));
            ctx.get().setPacketHandled(true);
        }
    }

    // ---- client -> server: push edited config back into the live server ----
    // applied via ConfigManager.applyFromJson; operator-gated like C2SRequestConfig.
    public static class C2SSaveConfig {
        public final String lootJson;
        public final String mobsJson;

        public C2SSaveConfig(String lootJson, String mobsJson) {
            this.lootJson = lootJson;
            this.mobsJson = mobsJson;
        }

        public void encode(FriendlyByteBuf buf) {
            writeString(buf, lootJson);
            writeString(buf, mobsJson);
        }

        public static C2SSaveConfig decode(FriendlyByteBuf buf) {
            return new C2SSaveConfig(readString(buf), readString(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    LOGGER.warn("Ignoring tdungeons config save from non-operator {}.",
                            sender == null ? "<unknown>" : sender.m_36316_().getName());
                    return;
                }
                // An empty Optional means the JSON was accepted, and any present value is the
                // rejection text shown to the sender.
                Optional<String> error = ConfigManager.applyFromJson(lootJson, mobsJson);
                if (error.isPresent()) {
                    sender.m_213846_(Component.m_237113_("tdungeons config rejected: " + error.get()));
                } else {
                    // Counts are read back from ConfigManager after the apply, for example
                    // "tdungeons config saved: 3 loot entries, 5 mob entries in 2 pool(s)."
                    sender.m_213846_(Component.m_237113_("tdungeons config saved: "
                            + ConfigManager.loot().entries.size() + " loot entries, "
                            + ConfigManager.mobs().totalEntries() + " mob entries in "
                            + ConfigManager.mobs().pools.size() + " pool(s)."));
                }
            });
            // As with the other packets, this flag is set immediately, independent of whether the
            // save succeeds.
            ctx.get().setPacketHandled(true);
        }
    }
}
