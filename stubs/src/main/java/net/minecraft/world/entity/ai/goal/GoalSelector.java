// Part of the Minecraft/Fabric stand-in (stubs/): a mob's list of AI goals, ticked with the mob.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(filter);
    }

    public void tick() {
        for (Goal g : new ArrayList<>(goals)) g.tick();
    }
}
