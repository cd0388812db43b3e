/*
 * Holds the wand's registry key and its single instance, limited to stacks of one, and registers
 * that instance under the key when register() is called.
 */
package com.zalneto.mininggolem.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ModItems {

    private static final ResourceKey<Item> GOLEM_WAND_KEY = ResourceKey.create(
        BuiltInRegistries.ITEM.key(),
        Identifier.fromNamespaceAndPath("mininggolem", "golem_wand")
    );

    /**
     * The id set on the Properties is the same key that register() passes to Registry.register.
     */
    public static final Item GOLEM_WAND = new GolemWandItem(
        new Item.Properties()
            .stacksTo(1)
            .setId(GOLEM_WAND_KEY));

    private ModItems() {}

    public static void register() {
        Registry.register(BuiltInRegistries.ITEM, GOLEM_WAND_KEY, GOLEM_WAND);
    }
}
