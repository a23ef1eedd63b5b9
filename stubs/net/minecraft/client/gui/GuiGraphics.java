// Stand-in for Minecraft's GuiGraphics: draws nothing, records every string drawn, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();

    /** drawCenteredString: centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        strings.add(text);
    }

    /** drawString: left-aligned; returns the x where the text ends. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        strings.add(text);
        return x + font.m_92895_(text);
    }

    /** drawCenteredString for a Component. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** The strings drawn so far, in order. */
    public List<String> strings() {
        return strings;
    }
}
