// Part of the Minecraft/Fabric stand-in (stubs/): a player's account identity (authlib).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
