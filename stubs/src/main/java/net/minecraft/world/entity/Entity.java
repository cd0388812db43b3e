// Part of the Minecraft/Fabric stand-in (stubs/): base of all entities: identity, position, rotation, name, tags, save/load.
package net.minecraft.world.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** Session-local numeric id (used e.g. for block-crack progress). */
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // ---- position and rotation

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(position()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    public float getBbHeight() { return type.height; }
    public float getEyeHeight() { return type.eyeHeight; }

    public AABB getBoundingBox() {
        double w = type.width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /**
     * partialTick is ignored here; the game uses it to blend the previous and current tick's
     * positions.
     */
    public Vec3 getEyePosition(float partialTick) { return new Vec3(x, y + getEyeHeight(), z); }

    /** Unit look vector from yaw/pitch (yaw 0 faces +Z, yaw -90 faces +X, pitch 90 looks down). */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used; the game interpolates the
        // rotation with it.
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double horiz = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horiz, -Math.sin(pitch), Math.cos(yaw) * horiz);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- names and tags

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    /** The custom name, else the kind's name ("copper_golem" reads "Copper Golem"). */
    public Component getName() {
        if (customName != null) return customName;
        // The game returns the kind's translatable name; this builds a literal from the registry
        // path instead.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            if (!word.isEmpty()) sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public Set<String> entityTags() { return tags; }
    /**
     * There is no cap on the tag count; the game refuses a new tag once an entity has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }

    // ---- life cycle

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /** Removes the entity; the level drops it from its list on its next tick. */
    public void discard() { removed = true; }

    /** The console's kill: living entities die, others are just removed. */
    public void kill(ServerLevel level) { discard(); }

    /** Called once per server tick by the level. */
    public void tick() { tickCount++; }

    // ---- saving

    public JsonObject saveToJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        json.addProperty("UUID", uuid.toString());
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        pos.add(z);
        json.add("Pos", pos);
        JsonArray rot = new JsonArray();
        rot.add(yRot);
        rot.add(xRot);
        json.add("Rotation", rot);
        // Only the plain string of the custom name is saved, so styling does not survive a reload;
        // the game saves the whole component.
        if (customName != null) json.addProperty("CustomName", customName.getString());
        if (customNameVisible) json.addProperty("CustomNameVisible", true);
        JsonArray tagArray = new JsonArray();
        tags.forEach(tagArray::add);
        json.add("Tags", tagArray);
        addAdditionalSaveData(json);
        return json;
    }

    void load(JsonObject json) {
        uuid = UUID.fromString(json.get("UUID").getAsString());
        JsonArray pos = json.getAsJsonArray("Pos");
        setPos(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        if (json.has("Rotation")) {
            JsonArray rot = json.getAsJsonArray("Rotation");
            yRot = rot.get(0).getAsFloat();
            xRot = rot.get(1).getAsFloat();
        }
        if (json.has("CustomName")) customName = Component.literal(json.get("CustomName").getAsString());
        customNameVisible = json.has("CustomNameVisible") && json.get("CustomNameVisible").getAsBoolean();
        tags.clear();
        if (json.has("Tags")) json.getAsJsonArray("Tags").forEach(t -> tags.add(t.getAsString()));
        readAdditionalSaveData(json);
    }

    protected void addAdditionalSaveData(JsonObject json) {}

    protected void readAdditionalSaveData(JsonObject json) {}
}
