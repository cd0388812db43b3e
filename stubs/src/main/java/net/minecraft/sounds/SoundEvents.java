// Part of the Minecraft/Fabric stand-in (stubs/): the sounds the mod plays.
package net.minecraft.sounds;

/**
 * Each sound here is named by its field name in lowercase, not by the game's dotted ids such as
 * entity.villager.trade.
 */
public final class SoundEvents {
    public static final SoundEvent ALLAY_ITEM_GIVEN = new SoundEvent("allay_item_given");
    public static final SoundEvent BEACON_DEACTIVATE = new SoundEvent("beacon_deactivate");
    public static final SoundEvent BOOK_PUT = new SoundEvent("book_put");
    public static final SoundEvent BUCKET_FILL_LAVA = new SoundEvent("bucket_fill_lava");
    public static final SoundEvent COPPER_GOLEM_DEATH = new SoundEvent("copper_golem_death");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = new SoundEvent("enchantment_table_use");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("experience_orb_pickup");
    public static final SoundEvent FISHING_BOBBER_SPLASH = new SoundEvent("fishing_bobber_splash");
    public static final SoundEvent FISHING_BOBBER_THROW = new SoundEvent("fishing_bobber_throw");
    public static final SoundEvent VILLAGER_TRADE = new SoundEvent("villager_trade");
    public static final SoundEvent VILLAGER_YES = new SoundEvent("villager_yes");
    public static final SoundEvent WOOD_BREAK = new SoundEvent("wood_break");

    private SoundEvents() {}
}
