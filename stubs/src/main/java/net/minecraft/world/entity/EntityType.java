// Part of the Minecraft/Fabric stand-in (stubs/): an entity kind: factory, hitbox size, and JSON loading.
package net.minecraft.world.entity;

import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    final float width;
    final float height;
    final float eyeHeight;

    public EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A new entity of this kind, not yet added to the level (null for kinds that cannot be summoned). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Rebuilds an entity saved by {@link Entity#saveToJson()}; the caller adds it to the level. */
    public static Entity loadFromJson(ServerLevel level, JsonObject json) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(json.get("id").getAsString()));
        if (type == null) return null;
        Entity e = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (e != null) e.load(json);
        return e;
    }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity" : id.toString();
    }
}
