// Stand-in for Minecraft's NarratableEntry: a marker for widgets the narrator could read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
