// Stand-in for Minecraft's client main class: keeps the open screen, the connection and the font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The open screen (screen). */
    @Nullable
    public Screen f_91080_;
    public final Font font = new Font();
    // GUI-scaled size of an 854x480 window.
    private final int width = 427;
    private final int height = 240;
    @Nullable
    private ClientPacketListener connection;

    private Minecraft() {}

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: opens the screen and runs its init. */
    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, width, height);
    }

    /** getConnection: null while not in a world. */
    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

}
