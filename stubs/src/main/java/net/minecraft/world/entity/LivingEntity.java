// Part of the Minecraft/Fabric stand-in (stubs/): an entity with health, equipment and death (fires Fabric's AFTER_DEATH).
package net.minecraft.world.entity;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.EnumMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private float yHeadRot, yBodyRot;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Fixed at 20; the game reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }

    public boolean isBaby() { return false; }

    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    // ---- damage and death

    /** Takes {@code amount} health; at 0 the entity dies. Returns false when it was already dead. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || dead) return false;
        // The full amount is taken with no armor, effects, invulnerability ticks or Fabric's
        // ALLOW_DAMAGE event, which the game applies before health changes.
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) die(source);
        return true;
    }

    @Override public void kill(ServerLevel level) {
        hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Fires AFTER_DEATH, then drops what the entity leaves behind and removes it. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0.0F;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        dropEquipment();
        // The entity is removed at once; the game leaves a dead living entity in the level for its
        // 20-tick death animation.
        discard();
    }

    /** Death drops; none by default. */
    protected void dropEquipment() {}

    protected void spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, getX(), getY() + 0.5, getZ(), stack));
    }

    // ---- saving

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        json.addProperty("Health", health);
        JsonObject eq = new JsonObject();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            eq.add(e.getKey().name(), ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, e.getValue()).getOrThrow());
        }
        json.add("Equipment", eq);
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        if (json.has("Health")) health = json.get("Health").getAsFloat();
        if (json.has("Equipment")) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : json.getAsJsonObject("Equipment").entrySet()) {
                setItemSlot(EquipmentSlot.valueOf(e.getKey()),
                        ItemStack.CODEC.parse(JsonOps.INSTANCE, e.getValue()).getOrThrow());
            }
        }
    }
}
