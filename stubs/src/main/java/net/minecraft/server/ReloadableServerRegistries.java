// Part of the Minecraft/Fabric stand-in (stubs/): the server's data-driven registries; here only loot tables by key.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() { }

    public static final class Holder {
        /** LootTable.EMPTY when there is no such table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return LootTable.lookup(key);
        }
    }
}
