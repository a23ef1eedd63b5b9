// Stand-in for Minecraft's Mth: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int m_14045_(int value, int min, int max) { // clamp
        return Math.min(Math.max(value, min), max);
    }

    public static int m_216271_(RandomSource random, int min, int max) { // randomBetweenInclusive
        return min >= max ? min : min + random.m_188503_(max - min + 1);
    }
}
