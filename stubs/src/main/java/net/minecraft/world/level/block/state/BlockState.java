// Part of the Minecraft/Fabric stand-in (stubs/): one block with one set of property values (interned per block).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Only Block creates states (and interns them), so states compare by identity. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return TagLoader.contains(tag, BuiltInRegistries.BLOCK.getKey(block)); }

    public boolean is(TagKey<Block> tag, Predicate<BlockState> extra) { return is(tag) && extra.test(this); }

    public boolean isAir() { return block.isAir(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    public float getDestroySpeed(Level level, BlockPos pos) { return block.hardness(); }
    public boolean requiresCorrectToolForDrops() { return block.requiresCorrectTool(); }

    /** Has a full collision box (stone, planks, chests...); torches, plants, liquids and air are not solid. */
    public boolean isSolid() { return block.hasCollision() && !block.isLiquid(); }

    /** A full opaque cube: stops light and sky. */
    public boolean canOcclude() { return block.occludes(); }

    public boolean canBeReplaced() { return block.replaceable(); }

    public int getLightEmission() { return block.lightEmission(); }

    public FluidState getFluidState() { return block.fluidState(this); }

    /**
     * Only a full cube or nothing, so stairs and other partial blocks collide as full cubes,
     * unlike vanilla, which uses each block's own shape.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    /** "minecraft:chest[facing=north,type=left]". */
    @Override public String toString() {
        // Vanilla prints the block as "Block{minecraft:chest}" before the brackets; this stub
        // prints only the id.
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (values.isEmpty()) return String.valueOf(id);
        StringJoiner j = new StringJoiner(",", id + "[", "]");
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) j.add(e.getKey().getName() + "=" + name(e.getKey(), e.getValue()));
        return j.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    /** Reads "minecraft:chest[facing=north,type=left]" (namespace optional) — the console's setblock/fill and the world file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parse(String text) {
        String s = text.trim();
        int bracket = s.indexOf('[');
        String id = bracket < 0 ? s : s.substring(0, bracket);
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) throw new IllegalArgumentException("Unknown block: " + id);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Missing ] in " + text);
            String inner = s.substring(bracket + 1, s.length() - 1).trim();
            if (!inner.isEmpty()) for (String pair : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw new IllegalArgumentException("Bad property " + pair + " in " + text);
                Property p = null;
                for (Property<?> candidate : state.values.keySet()) if (candidate.getName().equals(kv[0].trim())) p = candidate;
                if (p == null) throw new IllegalArgumentException(id + " has no property " + kv[0].trim());
                java.util.Optional<?> v = p.getValue(kv[1].trim());
                if (v.isEmpty()) throw new IllegalArgumentException("Bad value " + kv[1].trim() + " for " + kv[0].trim());
                state = state.setValue(p, (Comparable) v.get());
            }
        }
        return state;
    }
}
