// Part of the Minecraft/Fabric stand-in (stubs/): a permission a command source can be asked for.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
