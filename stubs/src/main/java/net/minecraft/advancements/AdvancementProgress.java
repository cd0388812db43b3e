// Part of the Minecraft/Fabric stand-in (stubs/): one player's progress on one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Set<String> obtained = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementHolder holder) {
        this.requirements = holder.requirements();
    }

    public boolean isDone() {
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(obtained::contains)) return false;
        }
        return true;
    }

    /** Marks a criterion as obtained; false when it was already obtained or the advancement has no such criterion. */
    public boolean grantProgress(String criterion) {
        boolean known = requirements.stream().anyMatch(group -> group.contains(criterion));
        return known && obtained.add(criterion);
    }

    public Set<String> getCompletedCriteria() {
        return obtained;
    }
}
