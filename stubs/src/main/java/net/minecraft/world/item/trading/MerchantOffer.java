// Part of the Minecraft/Fabric stand-in (stubs/): one villager trade (costs, result, uses).
package net.minecraft.world.item.trading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    /** {"costA": stack, "costB": stack, "result": stack, "uses": n, "maxUses": n} */
    public static final Codec<MerchantOffer> CODEC = new Codec<>() {
        @Override public JsonElement toJson(MerchantOffer m) {
            JsonObject o = new JsonObject();
            o.add("costA", ItemStack.CODEC.toJson(m.costA));
            o.add("costB", ItemStack.CODEC.toJson(m.costB));
            o.add("result", ItemStack.CODEC.toJson(m.result));
            o.addProperty("uses", m.uses);
            o.addProperty("maxUses", m.maxUses);
            return o;
        }

        @Override public MerchantOffer fromJson(JsonElement j) {
            JsonObject o = j.getAsJsonObject();
            return new MerchantOffer(ItemStack.CODEC.fromJson(o.get("costA")), ItemStack.CODEC.fromJson(o.get("costB")),
                    ItemStack.CODEC.fromJson(o.get("result")), o.get("uses").getAsInt(), o.get("maxUses").getAsInt());
        }
    };

    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;

    /** {@code costB} may be ItemStack.EMPTY. */
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    public ItemStack getCostA() { return costA; }
    public ItemStack getCostB() { return costB; }
    public ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public void increaseUses() { uses++; }

    /** A copy of the result, as handed to the buyer. */
    public ItemStack assemble() { return result.copy(); }

    /** True when both payment stacks hold the cost items in at least the cost counts. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return pays(a, costA) && (costB.isEmpty() || pays(b, costB));
    }

    private static boolean pays(ItemStack offered, ItemStack cost) {
        return offered.is(cost.getItem()) && offered.getCount() >= cost.getCount();
    }

    /** Checks the payment and takes the costs out of the two stacks; false leaves them alone. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(costA.getCount());
        if (!costB.isEmpty()) b.shrink(costB.getCount());
        return true;
    }
}
