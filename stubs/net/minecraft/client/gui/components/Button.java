// Stand-in for Minecraft's Button: a labelled widget that runs its OnPress when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Presses the button; does nothing while it is inactive or hidden. */
    public void onPress() {
        // Minecraft's onPress calls the handler without this check, so there a direct call works
        // even on an inactive button.
        if (isActive()) onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /** Draws the message centred, white when active and grey when not. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn, with no background or hover look as in Minecraft.
        int color = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        graphics.m_280653_(Minecraft.m_91087_().font, message, x + width / 2, y + (height - 8) / 2, color);
    }

    @Override
    public String toString() {
        return "Button[" + message.getString() + "]";
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x = 0, y = 0, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
