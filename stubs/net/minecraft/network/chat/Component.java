// Stand-in for Minecraft's chat Component (plain text only).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    @Override
    String getString();

    static MutableComponent m_237113_(String text) { // literal
        return new MutableComponent(text);
    }
}
