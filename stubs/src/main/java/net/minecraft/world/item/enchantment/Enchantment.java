// Part of the Minecraft/Fabric stand-in (stubs/): an enchantment definition (data-driven in 1.21, held by Holder).
package net.minecraft.world.item.enchantment;

/**
 * {@code treasure}: not offered at the enchanting table, and a librarian asks double for it;
 * {@code tradeable}: librarians may offer it on a book.
 */
public record Enchantment(int maxLevel, boolean treasure, boolean tradeable) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
