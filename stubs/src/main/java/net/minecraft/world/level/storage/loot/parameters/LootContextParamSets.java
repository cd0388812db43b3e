// Part of the Minecraft/Fabric stand-in (stubs/): the kinds of loot roll the mod makes.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet("fishing");

    private LootContextParamSets() {}
}
