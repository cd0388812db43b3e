// Part of the Minecraft/Fabric stand-in (stubs/): an NBT byte (here only booleans: 0 or 1).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(boolean b) { return new ByteTag((byte) (b ? 1 : 0)); }

    @Override public Tag copy() { return this; }
    @Override public String toString() { return value + "b"; }
}
