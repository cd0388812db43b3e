// Part of the Minecraft/Fabric stand-in (stubs/): a living entity with AI goals, navigation and equipment drop chances.
package net.minecraft.world.entity;

import com.google.gson.JsonObject;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private static final float DEFAULT_DROP_CHANCE = 0.085F;

    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** Blocks per tick at speed modifier 1. */
    public double getMovementSpeed() { return 0.25; }

    public PathNavigation getNavigation() { return navigation; }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    public void tick() {
        super.tick();
        if (noAi) return;
        goalSelector.tick();
        targetSelector.tick();
        navigation.tick();
    }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            // Only the chance is rolled, using ThreadLocalRandom; the game also needs a recent
            // player hit unless the chance exceeds 1, and randomly damages drops that were not
            // guaranteed.
            if (ThreadLocalRandom.current().nextFloat() < dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE)) {
                spawnAtLocation(stack.copy());
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        super.addAdditionalSaveData(json);
        json.addProperty("NoAI", noAi);
        json.addProperty("PersistenceRequired", persistenceRequired);
        JsonObject chances = new JsonObject();
        dropChances.forEach((slot, c) -> chances.addProperty(slot.name(), c));
        json.add("DropChances", chances);
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        super.readAdditionalSaveData(json);
        noAi = json.has("NoAI") && json.get("NoAI").getAsBoolean();
        persistenceRequired = json.has("PersistenceRequired") && json.get("PersistenceRequired").getAsBoolean();
        if (json.has("DropChances")) {
            json.getAsJsonObject("DropChances").entrySet()
                    .forEach(e -> dropChances.put(EquipmentSlot.valueOf(e.getKey()), e.getValue().getAsFloat()));
        }
    }
}
