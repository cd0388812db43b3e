// Part of the Minecraft/Fabric stand-in (stubs/): who runs a command (the console or a player), its permissions and its feedback.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionLevel level) {
        this.server = server;
        this.player = player;
        this.permissions = new PermissionSet(level);
    }

    /** The server console: gamemaster permission, feedback on standard output. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, PermissionLevel.GAMEMASTERS);
    }

    /** A player: gamemaster permission only when an operator, feedback in the player's chat. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        boolean op = server.getPlayerList().isOp(player.getGameProfile().name());
        // Any operator gets gamemaster permission here; the game instead uses the level stored for
        // that operator.
        return new CommandSourceStack(server, player, op ? PermissionLevel.GAMEMASTERS : PermissionLevel.ALL);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return player != null ? player.level() : server.overworld();
    }

    public Entity getEntity() {
        return player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Vec3 getPosition() {
        return player != null ? player.position() : new Vec3(0, 0, 0);
    }

    public String getTextName() {
        return player != null ? player.getGameProfile().name() : "Server";
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * broadcastToAdmins is ignored; the game also relays such feedback to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendMessage(message);
    }

    private void sendMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println(message.getString());
    }
}
