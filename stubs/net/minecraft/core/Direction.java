// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y), UP(0, 1, 0, Axis.Y), NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z), WEST(-1, 0, 0, Axis.X), EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public Direction m_122424_() { // getOpposite
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public int m_122429_() { // getStepX
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int m_122431_() { // getStepZ
        return stepZ;
    }

    public String m_122433_() { // getName
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public Axis m_122434_() { // getAxis
        return axis;
    }

    @Override
    public String toString() {
        return m_122433_();
    }

    public enum Axis { X, Y, Z }
}
