// Part of the Minecraft/Fabric stand-in (stubs/): Polymer server-side item (client look; never called on a server without clients).
package eu.pb4.polymer.core.api.item;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface PolymerItem {
    Item getPolymerItem(ItemStack itemStack, PacketContext context);

    default Identifier getPolymerItemModel(ItemStack stack, PacketContext context, HolderLookup.Provider lookup) {
        return null;
    }

    default void modifyBasePolymerItemStack(ItemStack out, ItemStack stack, PacketContext context,
                                            HolderLookup.Provider lookup) {
    }

    default void modifyClientTooltip(List<Component> tooltip, ItemStack stack, PacketContext context) {
    }
}
