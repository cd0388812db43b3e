// Part of the Minecraft/Fabric stand-in (stubs/): a player: profile, inventory and hands, sneaking, looking, chat lines.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }

    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** The main hand is the selected inventory slot; other slots are plain equipment. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    // ---- chat

    /** Prints {@code [chat <name>] <text>}; a part with an open-url click shows its URL after its text. */
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** {@code overlay} puts the line in the action bar: {@code [actionbar <name>] <text>}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + (overlay ? "actionbar " : "chat ") + gameProfile.name() + "] " + render(message));
    }

    private static String render(Component c) {
        StringBuilder sb = new StringBuilder(c.text());
        for (Component s : c.getSiblings()) sb.append(render(s));
        if (c.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url) sb.append(' ').append(url.uri());
        return sb.toString();
    }

    // ---- reach and aim

    public double blockInteractionRange() { return 4.5; }

    /** The first non-air block along the look ray within {@code range} (liquids are skipped unless asked for). */
    public HitResult pick(double range, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 view = getViewVector(partialTick);
        BlockPos last = null;
        for (double d = 0.0; d <= range; d += 0.05) {
            Vec3 p = eye.add(view.scale(d));
            BlockPos pos = BlockPos.containing(p);
            if (pos.equals(last)) continue;
            var state = level.getBlockState(pos);
            boolean fluid = !state.getFluidState().isEmpty();
            if (!state.isAir() && (!fluid || includeFluids)) {
                return new BlockHitResult(p, facingFrom(last, pos), pos, false);
            }
            last = pos;
        }
        Vec3 end = eye.add(view.scale(range));
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /** The face of {@code hit} that the ray came through from {@code from}. */
    private static Direction facingFrom(BlockPos from, BlockPos hit) {
        if (from == null) return Direction.UP;
        for (Direction d : Direction.values()) {
            if (hit.relative(d).equals(from)) return d;
        }
        return Direction.UP;
    }

    // ---- dropping

    /** Throws the stack in front of the player as an item entity (picked up again only after 2 seconds). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + getEyeHeight() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level.addFreshEntity(item);
        return item;
    }
}
