// Part of the Minecraft/Fabric stand-in (stubs/): data fixer kinds (no upgrades are run here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
