// Part of the Minecraft/Fabric stand-in (stubs/): the copper golem: a mob whose copper weathers one stage at a time.
package net.minecraft.world.entity.animal.golem;

import com.google.gson.JsonObject;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WeatheringCopper;

public class CopperGolem extends Mob {
    /** nextWeatheringTick value for a waxed golem (never weathers). */
    private static final long WAXED = -2L;
    /** nextWeatheringTick value meaning "no stage change scheduled yet". */
    private static final long UNSET = -1L;
    private static final long WEATHER_INTERVAL = 120_000L;
    private static final int WEATHER_JITTER = 24_000;

    private WeatheringCopper.WeatherState weatherState = WeatheringCopper.WeatherState.UNAFFECTED;
    /** Game time of the next weathering step, or WAXED / UNSET. */
    public long nextWeatheringTick = UNSET;

    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }

    @Override public float getMaxHealth() { return 12.0F; }
    @Override public double getMovementSpeed() { return 0.2; }

    public WeatheringCopper.WeatherState getWeatherState() { return weatherState; }
    public void setWeatherState(WeatheringCopper.WeatherState state) { this.weatherState = state; }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || nextWeatheringTick == WAXED || weatherState == WeatheringCopper.WeatherState.OXIDIZED) return;
        long now = level.getGameTime();
        if (nextWeatheringTick == UNSET) {
            nextWeatheringTick = now + WEATHER_INTERVAL + ThreadLocalRandom.current().nextInt(WEATHER_JITTER);
        } else if (now >= nextWeatheringTick) {
            weatherState = weatherState.next();
            nextWeatheringTick = now + WEATHER_INTERVAL + ThreadLocalRandom.current().nextInt(WEATHER_JITTER);
        }
    }

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        super.addAdditionalSaveData(json);
        json.addProperty("WeatherState", weatherState.name());
        json.addProperty("NextWeatheringTick", nextWeatheringTick);
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        super.readAdditionalSaveData(json);
        if (json.has("WeatherState")) weatherState = WeatheringCopper.WeatherState.valueOf(json.get("WeatherState").getAsString());
        if (json.has("NextWeatheringTick")) nextWeatheringTick = json.get("NextWeatheringTick").getAsLong();
    }
}
