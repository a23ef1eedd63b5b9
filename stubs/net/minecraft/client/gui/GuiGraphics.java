// Stand-in for Minecraft's GuiGraphics: draws nothing, records every string drawn, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** One drawn string; x is its left edge. */
    public record Text(String text, int x, int y, int color) {}

    private final List<Text> texts = new ArrayList<>();

    /** drawCenteredString: centred on x. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x - font.m_92895_(text) / 2, y, color));
    }

    /** drawString: left-aligned; returns the x where the text ends. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color));
        return x + font.m_92895_(text);
    }

    /** drawCenteredString for a Component. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** Filled rectangle: not drawn. */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    /** The strings drawn so far, in order. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Text t : texts) out.add(t.text());
        return out;
    }

    /** The strings drawn so far with position and colour. */
    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }

    public void clear() {
        texts.clear();
    }
}
