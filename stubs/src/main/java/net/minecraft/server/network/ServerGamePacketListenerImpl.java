// Part of the Minecraft/Fabric stand-in (stubs/): a player's connection; the only packet shown is an opened book, printed to standard output.
package net.minecraft.server.network;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.WrittenBookContent;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet packet) {
        // Every other packet is dropped here, and an open-book packet is printed to standard
        // output instead of being sent to a client.
        if (!(packet instanceof ClientboundOpenBookPacket open)) return;
        String prefix = "[book " + player.getGameProfile().name() + "] ";
        WrittenBookContent book = player.getItemInHand(open.hand()).get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book == null) {
            System.out.println(prefix + "(no written book in hand)");
            return;
        }
        System.out.println(prefix + book.title().raw() + " by " + book.author());
        int n = 1;
        for (Filterable<Component> page : book.pages()) {
            System.out.println(prefix + "-- page " + n++ + " --");
            for (String line : page.raw().getString().split("\n", -1)) System.out.println(prefix + line);
        }
    }
}
