// Stand-in for Forge's FMLEnvironment: the physical side the host runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist dist = Dist.DEDICATED_SERVER;
}
