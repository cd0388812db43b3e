// Part of the Minecraft/Fabric stand-in (stubs/): walks a mob in a straight line to a target at its speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;
    private double tx, ty, tz;
    private double speedModifier;
    private boolean moving;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** Starts (or retargets) a walk; {@code speed} scales the mob's own movement speed. */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.tx = x;
        this.ty = y;
        this.tz = z;
        this.speedModifier = speed;
        this.moving = distance() > 1.0E-3;
        return true;
    }

    public boolean moveTo(Entity target, double speed) {
        return moveTo(target.getX(), target.getY(), target.getZ(), speed);
    }

    /** True when there is no walk in progress (arrived, or never started). */
    public boolean isDone() { return !moving; }

    /** Moves one tick's worth along the line; arriving ends the walk. */
    public void tick() {
        if (!moving) return;
        double step = speedModifier * mob.getMovementSpeed();
        double dist = distance();
        double dx = tx - mob.getX(), dz = tz - mob.getZ();
        if (dx != 0 || dz != 0) mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        if (dist <= step) {
            mob.setPos(tx, ty, tz);
            moving = false;
        } else if (step > 0) {
            double f = step / dist;
            mob.setPos(mob.getX() + (tx - mob.getX()) * f, mob.getY() + (ty - mob.getY()) * f, mob.getZ() + dz * f);
        }
    }

    private double distance() {
        double dx = tx - mob.getX(), dy = ty - mob.getY(), dz = tz - mob.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
