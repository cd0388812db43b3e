// Part of the Minecraft/Fabric stand-in (stubs/): an integer block-state property (age, level...).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    public final int max;

    private IntegerProperty(String name, int max, List<Integer> values) {
        super(name, values);
        this.max = max;
    }

    /**
     * No bounds check: vanilla throws on a negative min or on max not above min, while here
     * create("age", 5, 2) gives a property with no values.
     */
    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new IntegerProperty(name, max, values);
    }

    @Override public String getName(Integer value) { return value.toString(); }
}
