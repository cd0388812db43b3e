// Part of the Minecraft/Fabric stand-in (stubs/): the fluid in a block cell.
package net.minecraft.world.level.material;

public record FluidState(Fluid type) {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);

    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean isSource() { return type.isSource(); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
}
