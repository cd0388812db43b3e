// Part of the Minecraft/Fabric stand-in (stubs/): an item that stands for a block (and plants/places it).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** "block.ns.path" when the item has the block's id, else "item.ns.path" (e.g. wheat_seeds). */
    @Override public String getDescriptionId() {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        return blockId != null && blockId.equals(id()) ? block.getDescriptionId() : super.getDescriptionId();
    }

    @Override public Component getName(ItemStack stack) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        return blockId != null && blockId.equals(id()) ? block.getName() : super.getName(stack);
    }
}
