// Part of the Minecraft/Fabric stand-in (stubs/): a vibration game event (sculk sensors; a no-op here).
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent BLOCK_DESTROY = new GameEvent("block_destroy");

    private final String name;

    private GameEvent(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
