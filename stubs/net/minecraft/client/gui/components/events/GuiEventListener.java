// Stand-in for Minecraft's GuiEventListener: something that can take mouse clicks.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked: true when the click was consumed. */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }
}
