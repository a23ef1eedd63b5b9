// Stand-in for Minecraft's EditBox: a one-line text field with a maximum length.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: cuts the current text if it is longer. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, Math.max(maxLength, 0));
    }

    /** setValue: text past maxLength is cut. */
    public void m_94144_(String text) {
        String s = text == null ? "" : text;
        value = s.length() > maxLength ? s.substring(0, Math.max(maxLength, 0)) : s;
    }

    /** getValue: never null. */
    public String m_94155_() {
        return value;
    }

    /** Draws the value inside the box (nothing when empty). */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) graphics.m_280488_(font, value, x + 4, y + (height - 8) / 2, f_93623_ ? 0xE0E0E0 : 0x707070);
    }

    @Override
    public String toString() {
        return "EditBox[" + message.getString() + "=" + value + "]";
    }
}
