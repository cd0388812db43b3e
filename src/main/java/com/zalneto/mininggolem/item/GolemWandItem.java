/*
 * Defines the wand item on the server, while Polymer shows it to clients as a stick with a glint,
 * a fixed aqua name and usage lore. When the client tooltip is built, those usage lines are
 * stripped again and replaced with status lines read from the server stack through WandImprint and
 * WandSelection. A blank wand gets a start hint, and an imprinted wand with no selection gets a
 * tracked-job count. Any other wand gets its anchor, marker and chest lines.
 */
package com.zalneto.mininggolem.item;

import com.zalneto.mininggolem.wand.WandImprint;
import com.zalneto.mininggolem.wand.WandSelection;

import eu.pb4.polymer.core.api.item.PolymerItem;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.Nullable;

/**
 * End-to-end wand. Polymer swaps to a stick client-side; {@code modifyBasePolymerItemStack}
 * sets the {@code LORE} component on the client stack.
 */
public class GolemWandItem extends Item implements PolymerItem {

    private static final Component WAND_NAME = Component.literal("Golem Wand").withStyle(ChatFormatting.AQUA);

    /**
     * These lines go on the client stack only; modifyClientTooltip removes them by substring, so
     * rewording one means updating that filter too.
     */
    private static final ItemLore WAND_LORE = new ItemLore(List.of(
        Component.literal("Right-click copper → mark corner").withStyle(ChatFormatting.GRAY),
        Component.literal("Right-click chest → link chest").withStyle(ChatFormatting.GRAY),
        Component.literal("Shift-right-click chest → start").withStyle(ChatFormatting.GRAY),
        Component.literal("Empty chest OK — add items anytime").withStyle(ChatFormatting.GRAY),
        Component.literal("Shift-air → clear selection").withStyle(ChatFormatting.GRAY)
    ));

    public GolemWandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return WAND_NAME;
    }

    @Override
    public Item getPolymerItem(ItemStack itemStack, @Nullable PacketContext context) {
        // Clients receive a stick; getPolymerItemModel returns null, so no custom model id is
        // supplied.
        return Items.STICK;
    }

    @Override
    public @Nullable Identifier getPolymerItemModel(ItemStack stack, @Nullable PacketContext context, HolderLookup.Provider lookup) {
        return null;
    }

    @Override
    public void modifyBasePolymerItemStack(ItemStack clientStack, ItemStack serverStack, @Nullable PacketContext context, HolderLookup.Provider lookup) {
        // Only the client copy built by Polymer is given this lore here; the server stack is left
        // unchanged.
        clientStack.set(DataComponents.LORE, WAND_LORE);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Returns true for every stack, so the glint shows in every wand state.
        return true;
    }

    @Override
    public void modifyClientTooltip(List<Component> tooltip, ItemStack serverStack, @Nullable PacketContext context) {
        // Remove the static usage lore lines from the client tooltip.
        tooltip.removeIf(c -> {
            String plain = c.getString();
            // Matching is case-sensitive, so "Shift-right-click" needs its own check because it
            // does not contain the capitalised "Right-click". Any other tooltip line containing
            // these phrases is removed as well.
            return plain.contains("Right-click") || plain.contains("Shift-right-click")
                || plain.contains("Shift-air") || plain.contains("Empty chest");
        });

        // Read wand state from the server stack.
        boolean imprinted = WandImprint.isImprinted(serverStack);
        List<BlockPos> markers = WandSelection.getMarkers(serverStack);
        List<BlockPos> chests = WandSelection.getChests(serverStack);
        BlockPos taskAnchor = WandSelection.getTaskAnchor(serverStack);

        int markerCount = markers.size();
        int chestCount = chests.size();

        // A blank wand has nothing imprinted and no anchor, markers or chests. An imprinted wand
        // that still holds a selection falls through to the else branch.
        if (!imprinted && markerCount == 0 && chestCount == 0 && taskAnchor == null) {
            tooltip.add(Component.literal("Right-click to start a selection").withStyle(ChatFormatting.DARK_GRAY));
        } else if (imprinted && markerCount == 0 && chestCount == 0 && taskAnchor == null) {
            // Post-commit: wand is a job receipt, not a selection tool.
            int jobCount = WandImprint.getJobRefs(serverStack).size();
            // Pluralises on the count: 1 gives "1 job tracked", while 0 or 3 give "0 jobs" or "3
            // jobs".
            tooltip.add(Component.literal(
                jobCount + " job" + (jobCount == 1 ? "" : "s") + " tracked · right-click air to view"
            ).withStyle(ChatFormatting.YELLOW));
        } else {
            // The anchor, marker and chest lines are independent and are appended in this order,
            // so any combination can appear.
            if (taskAnchor != null) {
                tooltip.add(Component.literal("Anchor set at (" +
                    taskAnchor.getX() + "," + taskAnchor.getY() + "," + taskAnchor.getZ() + ")")
                    .withStyle(ChatFormatting.GOLD));
            }
            // Zero markers adds no line. Two or more add the commit hint, so 3 markers shows "3
            // markers · Mining: link a chest to commit".
            if (markerCount == 1) {
                tooltip.add(Component.literal("1 marker placed").withStyle(ChatFormatting.GREEN));
            } else if (markerCount >= 2) {
                tooltip.add(Component.literal(
                    markerCount + " markers · Mining: link a chest to commit"
                ).withStyle(ChatFormatting.GREEN));
            }
            if (chestCount > 0) {
                tooltip.add(Component.literal(
                    chestCount + " chest" + (chestCount == 1 ? "" : "s") + " linked · shift-RC to start"
                ).withStyle(ChatFormatting.AQUA));
            }
        }
    }
}
