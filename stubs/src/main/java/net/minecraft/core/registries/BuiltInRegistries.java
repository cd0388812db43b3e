// Part of the Minecraft/Fabric stand-in (stubs/): the registries; Blocks, Items, EntityTypes and Enchantments fill them in their static init.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    /** Data-driven in the game; here filled by Enchantments' static init and found via level.registryAccess(). */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT);

    private static boolean bootstrapped;

    /** The game's bootstrap: the first lookup in a registry fills them all. */
    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String c : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.entity.EntityTypes"}) {
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {}
}
