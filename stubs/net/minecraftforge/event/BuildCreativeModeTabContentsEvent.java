// Stand-in for Forge's BuildCreativeModeTabContentsEvent (the host has no creative tabs and never posts it).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {}
