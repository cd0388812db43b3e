// Part of the Minecraft/Fabric stand-in (stubs/): command permission levels (ordered).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL,
    GAMEMASTERS;

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
