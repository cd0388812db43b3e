// Part of the Minecraft/Fabric stand-in (stubs/): the outcome of a use callback (PASS lets the next handler run).
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    SUCCESS
}
