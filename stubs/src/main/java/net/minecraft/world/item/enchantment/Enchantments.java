// Part of the Minecraft/Fabric stand-in (stubs/): the vanilla enchantment keys; registers their definitions.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** In the game enchantments are data; here each key's definition is registered in BuiltInRegistries.ENCHANTMENT. */
public final class Enchantments {
    /**
     * Each vanilla enchantment is registered into BuiltInRegistries as its constant is
     * initialised, so the definitions exist only once this class has loaded. In the game they come
     * from data packs into a per-world registry. Each definition holds only a max level and the
     * treasure and tradeable flags, which the game expresses through enchantment tags. None of
     * them carries a weight, costs, supported items or an exclusive set.
     */
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4, false, true);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = register("fire_protection", 4, false, true);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4, false, true);
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = register("blast_protection", 4, false, true);
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = register("projectile_protection", 4, false, true);
    public static final ResourceKey<Enchantment> RESPIRATION = register("respiration", 3, false, true);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = register("aqua_affinity", 1, false, true);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 3, false, true);
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = register("depth_strider", 3, false, true);
    public static final ResourceKey<Enchantment> FROST_WALKER = register("frost_walker", 2, true, true);
    public static final ResourceKey<Enchantment> BINDING_CURSE = register("binding_curse", 1, true, true);
    public static final ResourceKey<Enchantment> SOUL_SPEED = register("soul_speed", 3, true, false);
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = register("swift_sneak", 3, true, false);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5, false, true);
    public static final ResourceKey<Enchantment> SMITE = register("smite", 5, false, true);
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, false, true);
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2, false, true);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2, false, true);
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3, false, true);
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = register("sweeping_edge", 3, false, true);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5, false, true);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1, false, true);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3, false, true);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3, false, true);
    public static final ResourceKey<Enchantment> POWER = register("power", 5, false, true);
    public static final ResourceKey<Enchantment> PUNCH = register("punch", 2, false, true);
    public static final ResourceKey<Enchantment> FLAME = register("flame", 1, false, true);
    public static final ResourceKey<Enchantment> INFINITY = register("infinity", 1, false, true);
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, false, true);
    public static final ResourceKey<Enchantment> LURE = register("lure", 3, false, true);
    public static final ResourceKey<Enchantment> LOYALTY = register("loyalty", 3, false, true);
    public static final ResourceKey<Enchantment> IMPALING = register("impaling", 5, false, true);
    public static final ResourceKey<Enchantment> RIPTIDE = register("riptide", 3, false, true);
    public static final ResourceKey<Enchantment> CHANNELING = register("channeling", 1, false, true);
    public static final ResourceKey<Enchantment> MULTISHOT = register("multishot", 1, false, true);
    public static final ResourceKey<Enchantment> QUICK_CHARGE = register("quick_charge", 3, false, true);
    public static final ResourceKey<Enchantment> PIERCING = register("piercing", 4, false, true);
    public static final ResourceKey<Enchantment> DENSITY = register("density", 5, false, true);
    public static final ResourceKey<Enchantment> BREACH = register("breach", 4, false, true);
    public static final ResourceKey<Enchantment> WIND_BURST = register("wind_burst", 3, true, false);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1, true, true);
    public static final ResourceKey<Enchantment> VANISHING_CURSE = register("vanishing_curse", 1, true, true);

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String id, int maxLevel, boolean treasure, boolean tradeable) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(id));
        Registry.register(BuiltInRegistries.ENCHANTMENT, key, new Enchantment(maxLevel, treasure, tradeable));
        return key;
    }
}
