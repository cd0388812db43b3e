// Part of the Minecraft/Fabric stand-in (stubs/): a kind of fluid (water, lava, their flowing forms, none).
package net.minecraft.world.level.material;

public final class Fluid {
    private final String name;
    private final boolean source;

    Fluid(String name, boolean source) {
        this.name = name;
        this.source = source;
    }

    public boolean isSource() { return source; }
    @Override public String toString() { return name; }
}
