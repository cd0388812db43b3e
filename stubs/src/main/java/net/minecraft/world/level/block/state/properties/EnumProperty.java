// Part of the Minecraft/Fabric stand-in (stubs/): an enum block-state property (facing, half, chest type...).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name, List<E> values) { super(name, values); }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, E... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    /**
     * Uses the lower-cased constant name, not the game's serialized name.
     */
    @Override public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
