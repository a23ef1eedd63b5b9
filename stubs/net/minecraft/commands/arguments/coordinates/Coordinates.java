// Stand-in for Minecraft's Coordinates: x y z as typed, each absolute or relative ('~').
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.core.BlockPos;

public record Coordinates(boolean relX, int x, boolean relY, int y, boolean relZ, int z) {
    public BlockPos resolve(BlockPos origin) {
        return new BlockPos(relX ? origin.m_123341_() + x : x, relY ? origin.m_123342_() + y : y,
                relZ ? origin.m_123343_() + z : z);
    }
}
