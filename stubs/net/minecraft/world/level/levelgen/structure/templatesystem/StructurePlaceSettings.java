// Stand-in for Minecraft's StructurePlaceSettings: rotation and clipping box of a template placement.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jetbrains.annotations.Nullable;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    @Nullable
    private BoundingBox boundingBox;

    public StructurePlaceSettings m_74379_(Rotation rotation) { // setRotation
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings m_74381_(BoundingBox boundingBox) { // setBoundingBox
        this.boundingBox = boundingBox;
        return this;
    }

    /**
     * Minecraft's copy also carries mirror, pivot, processors and the other options, while this
     * stub holds only rotation and box.
     */
    public StructurePlaceSettings m_74374_() { // copy
        StructurePlaceSettings copy = new StructurePlaceSettings();
        copy.rotation = rotation;
        copy.boundingBox = boundingBox;
        return copy;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Nullable
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
