// Part of the Minecraft/Fabric stand-in (stubs/): an NBT value.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
