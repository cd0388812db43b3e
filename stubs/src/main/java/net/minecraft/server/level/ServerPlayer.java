// Part of the Minecraft/Fabric stand-in (stubs/): a player on the server: connection, advancements, command source.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        // The server argument is ignored here, unlike the game's player, which keeps a reference
        // to its server.
        super(level, new GameProfile(uuid, name));
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = new PlayerAdvancements(this);
        return advancements;
    }

    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.forPlayer(this); }
}
