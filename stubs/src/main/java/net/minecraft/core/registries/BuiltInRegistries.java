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

    static {
        // The game's bootstrap: the first use of a registry fills them all.
        for (String c : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.entity.EntityTypes"}) {
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private BuiltInRegistries() {}
}
