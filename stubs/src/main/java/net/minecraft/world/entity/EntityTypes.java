// Part of the Minecraft/Fabric stand-in (stubs/): the entity kinds, registered into BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

/**
 * Only five kinds are registered, when this class is first loaded; Minecraft keeps these constants
 * on EntityType and registers every vanilla kind.
 */
public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<CopperGolem> COPPER_GOLEM = register("copper_golem",
            new EntityType<>(CopperGolem::new, 0.49F, 0.98F, 0.8F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            new EntityType<>(Villager::new, 0.6F, 1.95F, 1.62F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            new EntityType<>(ItemEntity::new, 0.25F, 0.25F, 0.2125F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display",
            new EntityType<>(Display.TextDisplay::new, 0.0F, 0.0F, 0.0F));
    /** Players join through the server, never through {@link EntityType#create}. */
    public static final EntityType<Player> PLAYER = register("player",
            new EntityType<>(null, 0.6F, 1.8F, 1.62F));

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        Registry.register(BuiltInRegistries.ENTITY_TYPE,
                ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(), Identifier.withDefaultNamespace(name)), type);
        return type;
    }
}
