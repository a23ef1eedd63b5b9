/*
 * Passes config data received from the server to the config screen, and only when that screen is
 * the client's current one; otherwise the data is dropped.
 */
package net.dorsarex.tdungeons.client;

import net.minecraft.client.Minecraft;

/** Client-only packet sinks. */
public final class ClientPacketHandler {
    private ClientPacketHandler() {}

    public static void handleConfigData(String lootJson, String mobsJson) {
        if (Minecraft.m_91087_().f_91080_ instanceof TDungeonsConfigScreen screen) {
            screen.acceptData(lootJson, mobsJson);
        }
    }
}
