// Part of the Minecraft/Fabric stand-in (stubs/): a dropped item stack lying in the world (players walk over it to pick it up; despawns after 5 minutes).
package net.minecraft.world.entity.item;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay = 10;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    @Override
    public void tick() {
        // Nothing moves a dropped stack in this stub, while Minecraft's ItemEntity falls under
        // gravity and merges with matching stacks nearby.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (pickupDelay == 0 && level instanceof ServerLevel serverLevel) {
            for (ServerPlayer p : serverLevel.players()) {
                AABB reach = p.getBoundingBox().inflate(1.0);
                if (p.isAlive() && getX() >= reach.minX && getX() <= reach.maxX && getY() >= reach.minY
                        && getY() <= reach.maxY && getZ() >= reach.minZ && getZ() <= reach.maxZ) {
                    p.getInventory().add(item);
                    if (item.isEmpty()) break;
                }
            }
        }
        if (item.isEmpty() || ++age >= LIFETIME) discard();
    }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        // The pickup delay is not saved in this stub, while Minecraft's ItemEntity saves it along
        // with the age.
        json.addProperty("Age", age);
        if (!item.isEmpty()) json.add("Item", ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, item).getOrThrow());
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        if (json.has("Age")) age = json.get("Age").getAsInt();
        if (json.has("Item")) item = ItemStack.CODEC.parse(JsonOps.INSTANCE, json.get("Item")).getOrThrow();
    }
}
