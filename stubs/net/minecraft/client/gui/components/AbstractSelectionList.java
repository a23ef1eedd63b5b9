// Stand-in for Minecraft's AbstractSelectionList: a column of rows with one selection.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    public static final int ROW_WIDTH = 220;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    protected int x0, x1, y0, y1;
    private final List<E> children = new ArrayList<>();
    @Nullable
    private E selected;

    /** width is the list's width; height (the screen's in Minecraft) is not used; rows sit between y0 and y1. */
    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(0, y0, width, y1 - y0, Component.m_237113_(""));
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
        this.y0 = y0;
        this.y1 = y1;
    }

    /** addEntry: appends, binds the entry to this list, returns its index. */
    protected int m_7085_(E entry) {
        children.add(entry);
        entry.f_93521_ = this;
        return children.size() - 1;
    }

    /** clearEntries: removes the rows only; the selection is left as it was. */
    protected final void m_93516_() {
        children.clear();
    }

    /** getSelected */
    @Nullable
    public E m_93511_() {
        return selected;
    }

    /** children: the live list of rows. */
    public List<E> m_6702_() {
        return children;
    }

    /** setSelected: null clears the selection. */
    public void m_6987_(@Nullable E entry) {
        selected = entry;
    }

    public int getRowLeft() {
        return x0 + (x1 - x0) / 2 - ROW_WIDTH / 2;
    }

    /** Top y of row index. */
    public int rowTop(int index) {
        return y0 + 4 + index * itemHeight;
    }

    /** The row under the point, or null. */
    @Nullable
    public E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft();
        if (mouseX < left || mouseX >= left + ROW_WIDTH || mouseY < y0 || mouseY >= y1) return null;
        double offset = mouseY - y0 - 4;
        if (offset < 0) return null;
        int index = (int) Math.floor(offset / itemHeight);
        return index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    /** render: each row whose top lies between y0 and y1 draws itself. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        int left = getRowLeft();
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            if (top < y0 || top >= y1) continue;
            E entry = children.get(i);
            entry.m_6311_(graphics, i, top, left, ROW_WIDTH, itemHeight - 4, mouseX, mouseY,
                    entry == hovered, partialTick);
        }
    }

    /** mouseClicked: passes the click to the row under the point. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        return entry != null && entry.m_6375_(mouseX, mouseY, button);
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** list: the owning list, set by addEntry. */
        public AbstractSelectionList<E> f_93521_;

        /** render: draws this row. */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return f_93521_ != null && f_93521_.getEntryAtPosition(mouseX, mouseY) == this;
        }
    }
}
