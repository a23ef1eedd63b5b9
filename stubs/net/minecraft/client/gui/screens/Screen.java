// Stand-in for Minecraft's Screen: holds widgets, renders them as recorded text, routes clicks.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** width */
    protected int f_96543_;
    /** height */
    protected int f_96544_;
    /** font */
    protected Font f_96547_;
    protected Minecraft minecraft;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called by Minecraft.setScreen and on resize: sets size and font, then rebuilds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: adds the widgets; runs on open, rebuild and resize. */
    protected void m_7856_() {}

    /** addRenderableWidget: registers the widget to draw and to click; returns it. */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** onClose: closes every screen. */
    public void m_7379_() {
        (minecraft != null ? minecraft : Minecraft.m_91087_()).m_91152_(null);
    }

    /** rebuildWidgets: drops all widgets, then runs init. */
    protected void m_232761_() {
        renderables.clear();
        children.clear();
        m_7856_();
    }

    /** render: draws every added widget in order. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: nothing to draw. */
    public void m_280273_(GuiGraphics graphics) {}

    /** The first child that takes the click wins. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A copy: a click handler may rebuild the widgets.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    // --- Helpers for tests acting as a player ---

    /** The children of the given type, in the order added. */
    public <T> List<T> childrenOfType(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (GuiEventListener child : children) if (type.isInstance(child)) out.add(type.cast(child));
        return out;
    }

    public List<Button> buttons() {
        return childrenOfType(Button.class);
    }

    public List<EditBox> editBoxes() {
        return childrenOfType(EditBox.class);
    }

    /** The first button whose message is the label; throws if there is none. */
    public Button button(String label) {
        for (Button b : buttons()) if (b.getMessage().getString().equals(label)) return b;
        List<String> labels = new ArrayList<>();
        for (Button b : buttons()) labels.add(b.getMessage().getString());
        throw new NoSuchElementException("No button '" + label + "' on " + f_96539_.getString() + "; buttons: " + labels);
    }

    /** Presses the labelled button (nothing happens while it is inactive); returns whether it was active. */
    public boolean press(String label) {
        Button b = button(label);
        boolean active = b.isActive();
        b.onPress();
        return active;
    }

    /** Draws one frame with the mouse at (-1, -1) and returns the strings drawn. */
    public List<String> renderText() {
        GuiGraphics graphics = new GuiGraphics();
        m_88315_(graphics, -1, -1, 0f);
        return graphics.strings();
    }
}
