// Part of the Minecraft/Fabric stand-in (stubs/): UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {}
}
