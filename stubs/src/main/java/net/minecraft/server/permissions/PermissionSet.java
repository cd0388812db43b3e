// Part of the Minecraft/Fabric stand-in (stubs/): the permissions a command source holds (a level).
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel(PermissionLevel needed)
                && level.isEqualOrHigherThan(needed);
    }
}
