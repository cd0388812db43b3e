// Part of the Minecraft/Fabric stand-in (stubs/): keys of the built-in loot tables the mod rolls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING_FISH = key("gameplay/fishing/fish");
    public static final ResourceKey<LootTable> FISHING_JUNK = key("gameplay/fishing/junk");

    private BuiltInLootTables() {}

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table")),
                Identifier.withDefaultNamespace(path));
    }
}
