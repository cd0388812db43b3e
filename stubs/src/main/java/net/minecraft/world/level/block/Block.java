// Part of the Minecraft/Fabric stand-in (stubs/): a kind of block — hardness, tool need, light, shape, drops, states.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    final Props props;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Props props, Property<?>... properties) {
        this.props = props;
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : properties) first.put(p, p.getPossibleValues().get(0));
        this.defaultState = stateFor(first);
    }

    // ---- states

    public final BlockState defaultBlockState() { return defaultState; }

    protected final void registerDefaultState(BlockState state) { this.defaultState = state; }

    /** The interned state with these values (called by BlockState.setValue). */
    public final synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState s = new BlockState(this, java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values)));
            synchronized (STATE_IDS) { STATE_IDS.put(s, STATE_IDS.size()); }
            return s;
        });
    }

    public static int getId(BlockState state) {
        synchronized (STATE_IDS) { return STATE_IDS.getOrDefault(state, 0); }
    }

    // ---- identity

    public final Identifier id() { return BuiltInRegistries.BLOCK.getKey(this); }

    public String getDescriptionId() { return "block." + id().getNamespace() + "." + id().getPath(); }

    /** English name from the id, e.g. "Deepslate Iron Ore". */
    public MutableComponent getName() {
        StringBuilder sb = new StringBuilder();
        for (String w : id().getPath().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    /** The item of this block (same id unless the block says otherwise), or null. */
    public Item asItem() {
        String path = props.item != null ? props.item : id().getPath();
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    @Override public String toString() { return "Block{" + id() + "}"; }

    // ---- behaviour

    public float hardness() { return props.hardness; }
    public boolean requiresCorrectTool() { return props.requiresTool; }
    public boolean hasCollision() { return props.collision; }
    public boolean occludes() { return props.occludes; }
    public boolean replaceable() { return props.replaceable; }
    public int lightEmission() { return props.light; }
    public boolean isAir() { return props.air; }
    public boolean isLiquid() { return false; }

    public FluidState fluidState(BlockState state) { return props.waterlogged ? LiquidBlock.WATER_SOURCE : FluidState.EMPTY; }

    /** Containers (chest, barrel, hopper) make their block entity here. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public boolean isRandomlyTicking(BlockState state) { return false; }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    /** Checked when a neighbour changes; a block that cannot stay pops off (torch without wall, crop without farmland). */
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    /** The state this block turns into after a neighbour changed (attached stem losing its fruit). */
    public BlockState updateShape(BlockState state, Level level, BlockPos pos) { return state; }

    // ---- drops

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity breaker, ItemStack tool) {
        ItemStack t = tool == null ? ItemStack.EMPTY : tool;
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : state.getBlock().drops(state, level.getRandom(), Loot.level(t, Enchantments.SILK_TOUCH), Loot.level(t, Enchantments.FORTUNE)))
            if (s != null && !s.isEmpty()) out.add(s);
        return out;
    }

    /** Default drops: silk touch or no special table gives the block itself, else the block's table. */
    protected List<ItemStack> drops(BlockState state, RandomSource random, int silkTouch, int fortune) {
        if (props.loot != null && silkTouch == 0) return props.loot.drops(state, random, fortune);
        if (props.loot != null && !props.silkTouchKeepsSelf) return props.loot.drops(state, random, fortune);
        Item self = asItem();
        return self == null ? List.of() : List.of(new ItemStack(self));
    }

    /** Spawns the stack as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        RandomSource r = level.getRandom();
        double x = pos.getX() + 0.5 + (r.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (r.nextDouble() - 0.5) * 0.5;
        double z = pos.getZ() + 0.5 + (r.nextDouble() - 0.5) * 0.5;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }

    /** Plain settings of a block. */
    public static final class Props {
        float hardness;
        boolean requiresTool, collision = true, occludes = true, replaceable, air, waterlogged, silkTouchKeepsSelf = true;
        int light;
        String item;
        Loot loot;

        public static Props of(float hardness) {
            Props p = new Props();
            p.hardness = hardness;
            return p;
        }

        /** Drops nothing unless mined with the right tool tier. */
        public Props tool() { requiresTool = true; return this; }
        /** No collision box and lets light through (torches, plants). */
        public Props noCollision() { collision = false; occludes = false; return this; }
        /** Has a collision box but lets light through (leaves, glass, chests...). */
        public Props seeThrough() { occludes = false; return this; }
        public Props replaceable() { replaceable = true; return this; }
        public Props light(int level) { light = level; return this; }
        public Props air() { air = true; replaceable = true; return noCollision(); }
        public Props waterlogged() { waterlogged = true; return this; }
        /** The item of this block has another id (wall_torch → torch). */
        public Props item(String id) { item = id; return this; }
        /** Drops by this table; silk touch still gives the block itself. */
        public Props loot(Loot table) { loot = table; return this; }
        /** Drops by this table whatever the tool. */
        public Props lootAlways(Loot table) { loot = table; silkTouchKeepsSelf = false; return this; }
    }

    /** A drop table: the stacks one break yields. */
    @FunctionalInterface
    public interface Loot {
        List<ItemStack> drops(BlockState state, RandomSource random, int fortune);

        /** {@code count} of the item, or EMPTY (with a warning) when no such item is registered. */
        static ItemStack stack(String itemId, int count) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(itemId));
            if (item == null) {
                org.slf4j.LoggerFactory.getLogger(Block.class).warn("Drop table names an unregistered item: minecraft:{}", itemId);
                return ItemStack.EMPTY;
            }
            return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
        }

        /** count from min..max, multiplied by the ore bonus of fortune (1 + max(0, rand(fortune+2) - 1)). */
        static Loot ore(String itemId, int min, int max) {
            return (state, r, fortune) -> {
                int count = min + (max > min ? r.nextInt(max - min + 1) : 0);
                if (fortune > 0) count *= 1 + Math.max(0, r.nextInt(fortune + 2) - 1);
                return List.of(stack(itemId, count));
            };
        }

        /** The given item, once. */
        static Loot one(String itemId) { return (state, r, fortune) -> List.of(stack(itemId, 1)); }

        /** The tool's level of the enchantment (0 without it). */
        static int level(ItemStack tool, ResourceKey<Enchantment> enchantment) {
            for (var e : tool.getEnchantments().entrySet()) if (e.getKey().is(enchantment)) return e.getIntValue();
            return 0;
        }
    }
}
