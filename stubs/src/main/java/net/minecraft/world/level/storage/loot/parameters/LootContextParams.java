// Part of the Minecraft/Fabric stand-in (stubs/): the loot-roll values the mod passes.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin");
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>("tool");

    private LootContextParams() {}
}
