// Part of the Minecraft/Fabric stand-in (stubs/): registry context handed to command registration (unused by the commands here).
package net.minecraft.commands;

public final class CommandBuildContext {
}
