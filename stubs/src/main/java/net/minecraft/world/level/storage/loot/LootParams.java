// Part of the Minecraft/Fabric stand-in (stubs/): the inputs of one loot roll (level, luck, origin, tool).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private final ServerLevel level;
    private final float luck;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, float luck, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.luck = luck;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParam<T> param) { return (T) params.get(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /**
         * The set argument is ignored, so missing or unexpected parameters pass unchecked, unlike
         * the game, which validates the parameters against the set and throws on a mismatch.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(level, luck, Map.copyOf(params)); }
    }
}
