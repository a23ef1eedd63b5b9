// Stand-in for Minecraft's ClientPacketListener: marks that the client is in a world.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    private final Object player;

    /** The host passes the client's player as it exists on the server. */
    public ClientPacketListener(Object player) {
        this.player = player;
    }

    public Object getPlayer() {
        return player;
    }
}
