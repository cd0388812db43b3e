// Part of the Minecraft/Fabric stand-in (stubs/): the console: host commands, player actions, and the Brigadier commands (e.g. /mininggolem).
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ServerConsole {
    private static final Set<String> HOST_COMMANDS =
            Set.of("setblock", "fill", "summon", "give", "data", "entities", "time", "tick", "op", "kill", "stop");
    /**
     * Every host command needs this one level here; vanilla asks for more on some, such as level 3
     * for /op and /tick and level 4 for /stop.
     */
    private static final Permission GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    private ServerConsole() { }

    /** A console line: `player …` actions, else a command run as the console (a leading / is optional). */
    public static void run(MinecraftServer server, String rawLine) {
        String line = rawLine.trim();
        if (line.startsWith("/")) line = line.substring(1).trim();
        if (line.isEmpty()) return;
        try {
            if (line.startsWith("player ")) playerAction(server, line.substring(7).trim());
            else runCommand(server, CommandSourceStack.console(server), line);
        } catch (ConsoleException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            System.out.println("Error: " + e);
        }
    }

    /** A host command (needs gamemaster permission) or a command from the Brigadier tree, as the given source. */
    static void runCommand(MinecraftServer server, CommandSourceStack source, String line) {
        String[] w = line.split(" +");
        if (HOST_COMMANDS.contains(w[0]) && source.permissions().hasPermission(GAMEMASTER)) {
            try {
                hostCommand(server, source, w);
            } catch (ConsoleException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
            return;
        }
        try {
            server.getCommands().execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    // ---- host commands ----

    private static void hostCommand(MinecraftServer server, CommandSourceStack source, String[] w) {
        ServerLevel level = source.getLevel();
        switch (w[0]) {
            case "setblock" -> {
                // Coordinates are plain integers only; vanilla /setblock also takes relative ~ and
                // ^ forms and a replace, keep or destroy mode.
                need(w, 5, "setblock <x> <y> <z> <block>[<prop>=<value>,…]");
                BlockPos pos = pos(w, 1);
                level.setBlock(pos, state(w[4]), Block.UPDATE_ALL);
                say(source, "Changed the block at " + xyz(pos));
            }
            case "fill" -> {
                need(w, 8, "fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
                BlockPos a = pos(w, 1), b = pos(w, 4);
                BlockState state = state(w[7]);
                // Every position in the box is set and counted, with no size cap, unlike vanilla
                // /fill, which refuses boxes over its block limit and counts only blocks that
                // actually changed.
                int n = 0;
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                    for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                        for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++, n++)
                            level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
                say(source, "Successfully filled " + n + " block(s)");
            }
            case "summon" -> {
                // All three coordinates are required here; in vanilla /summon they are optional,
                // default to the caller's position, and an NBT argument may follow.
                need(w, 5, "summon <entity> <x> <y> <z>");
                Identifier id = id(w[1]);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                if (type == null) throw new ConsoleException("Unknown entity: " + id);
                Entity entity = type.create(level, EntitySpawnReason.MOB_SUMMONED);
                entity.setPos(num(w[2]), num(w[3]), num(w[4]));
                level.addFreshEntity(entity);
                say(source, "Summoned new " + id + " " + entity.getUUID());
            }
            case "give" -> {
                need(w, 3, "give <player> <item> [count]");
                ServerPlayer player = player(server, w[1]);
                Item item = item(w[2]);
                // No upper bound is put on the count, unlike vanilla /give, which refuses more
                // than a hundred stacks' worth of the item.
                int count = w.length > 3 ? integer(w[3]) : 1;
                int max = Math.max(1, new ItemStack(item).getMaxStackSize());
                for (int left = count; left > 0; left -= max) {
                    ItemStack stack = new ItemStack(item, Math.min(left, max));
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
                say(source, "Gave " + count + " [" + id(w[2]) + "] to " + player.getGameProfile().name());
            }
            case "data" -> {
                // Only `data get block` exists here and it lists container slots, unlike vanilla
                // /data get block, which prints the block entity's NBT and also works on
                // non-containers.
                if (w.length < 6 || !w[1].equals("get") || !w[2].equals("block")) throw new ConsoleException("Usage: data get block <x> <y> <z>");
                BlockPos pos = pos(w, 3);
                BlockState state = level.getBlockState(pos);
                if (!(level.getBlockEntity(pos) instanceof Container container)) {
                    throw new ConsoleException("The target block at " + xyz(pos) + " (" + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ") is not a container");
                }
                say(source, BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + xyz(pos) + ", " + container.getContainerSize() + " slots:");
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (!stack.isEmpty()) say(source, "  slot " + i + ": " + describe(stack));
                }
            }
            case "entities" -> {
                int n = 0;
                for (Entity e : level.getAllEntities()) {
                    n++;
                    say(source, BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + e.getUUID()
                            + String.format(" at (%.2f, %.2f, %.2f)", e.getX(), e.getY(), e.getZ())
                            + (e.getCustomName() != null ? " name=\"" + e.getCustomName().getString() + "\"" : "")
                            + (e.entityTags().isEmpty() ? "" : " tags=" + e.entityTags())
                            + (e instanceof net.minecraft.world.entity.Display.TextDisplay td ? " text=\"" + td.getText().getString() + "\"" : ""));
                }
                say(source, n + " entities");
            }
            case "time" -> {
                // Only a raw tick count is read; vanilla /time set also takes day, noon, night,
                // midnight and values with d, s or t units.
                if (w.length < 3 || !w[1].equals("set")) throw new ConsoleException("Usage: time set <ticks>");
                int ticks = integer(w[2]);
                for (ServerLevel l : server.getAllLevels()) l.setDayTime(ticks);
                say(source, "Set the time to " + ticks);
            }
            case "tick" -> {
                if (w.length < 3 || !w[1].equals("sprint")) throw new ConsoleException("Usage: tick sprint <ticks>");
                int ticks = integer(w[2]);
                // The ticks all run in this call, back to back, before the message is sent, unlike
                // vanilla /tick sprint, which speeds up the running server loop and reports when
                // the sprint later ends.
                server.runTicks(ticks);
                say(source, "Sprint completed: " + ticks + " ticks, game time " + server.overworld().getGameTime());
            }
            case "op" -> {
                need(w, 2, "op <player>");
                server.getPlayerList().op(w[1]);
                say(source, "Made " + w[1] + " a server operator");
            }
            case "kill" -> {
                need(w, 2, "kill <uuid>");
                // Only a UUID names the target here, unlike vanilla /kill, which takes any entity
                // selector and kills the caller when given none.
                Entity e = level.getEntity(uuid(w[1]));
                if (e == null) throw new ConsoleException("No entity was found (only entities in loaded chunks, near a player, count)");
                e.kill(level);
                say(source, "Killed " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + e.getUUID());
            }
            case "stop" -> server.stop();
            default -> throw new ConsoleException("Unknown command: " + String.join(" ", w));
        }
    }

    // ---- player actions ----

    private static void playerAction(MinecraftServer server, String rest) {
        String[] w = rest.split(" +");
        ServerLevel level = server.overworld();
        if (w[0].equals("join")) {
            need(w, 5, "player join <name> <x> <y> <z>");
            if (server.getPlayerList().getPlayerByName(w[1]) != null) throw new ConsoleException(w[1] + " is already online");
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(server, level, w[1], uuid);
            player.setPos(num(w[2]), num(w[3]), num(w[4]));
            server.getPlayerList().placeNewPlayer(player);
            return;
        }
        if (w[0].equals("leave")) {
            need(w, 2, "player leave <name>");
            server.getPlayerList().remove(player(server, w[1]));
            return;
        }
        need(w, 2, "player <name> tp|look|hold|sneak|use|useair|rename|sign|put|craft|run …");
        ServerPlayer player = player(server, w[0]);
        String name = player.getGameProfile().name();
        String args = rest.substring(w[0].length()).trim().substring(w[1].length()).trim();
        switch (w[1]) {
            case "tp" -> {
                need(w, 5, "player <name> tp <x> <y> <z>");
                player.setPos(num(w[2]), num(w[3]), num(w[4]));
            }
            case "look" -> {
                need(w, 5, "player <name> look <x> <y> <z>");
                Vec3 d = new Vec3(num(w[2]), num(w[3]), num(w[4])).subtract(player.getEyePosition(1.0F));
                player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
            }
            case "hold" -> {
                need(w, 3, "player <name> hold <item> [count]");
                boolean air = id(w[2]).equals(Identifier.withDefaultNamespace("air"));
                ItemStack stack = air ? ItemStack.EMPTY : new ItemStack(item(w[2]), w.length > 3 ? integer(w[3]) : 1);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            }
            case "sneak" -> {
                need(w, 3, "player <name> sneak on|off");
                player.setShiftKeyDown(w[2].equals("on"));
            }
            case "use" -> {
                need(w, 5, "player <name> use <x> <y> <z> [sneak]");
                BlockPos pos = pos(w, 2);
                BlockHitResult hit = hitOn(player, pos);
                withSneak(player, w.length > 5 && w[5].equals("sneak"),
                        () -> UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit));
            }
            case "useair" -> withSneak(player, w.length > 2 && w[2].equals("sneak"),
                    () -> UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND));
            case "rename" -> {
                need(w, 3, "player <name> rename <text>");
                ItemStack held = held(player);
                held.set(DataComponents.CUSTOM_NAME, Component.literal(args));
                System.out.println("Renamed " + name + "'s " + itemId(held) + " to \"" + args + "\"");
            }
            case "sign" -> sign(player, args);
            case "put" -> {
                need(w, 5, "player <name> put <x> <y> <z>");
                put(player, level, pos(w, 2));
            }
            case "craft" -> {
                need(w, 3, "player <name> craft <item>");
                Identifier id = id(w[2]);
                ItemStack result = RecipeManager.craft(id, player.getInventory());
                if (result.isEmpty()) throw new ConsoleException("Cannot craft " + id + ": no recipe, or ingredients missing");
                int count = result.getCount();
                if (!player.getInventory().add(result)) player.drop(result, false);
                System.out.println(name + " crafted " + count + " " + id);
            }
            case "run" -> {
                need(w, 3, "player <name> run <command>");
                String command = args.startsWith("/") ? args.substring(1) : args;
                runCommand(server, player.createCommandSourceStack(), command);
            }
            default -> throw new ConsoleException("Unknown player action: " + w[1]);
        }
    }

    private static void withSneak(ServerPlayer player, boolean sneak, Runnable action) {
        boolean before = player.isShiftKeyDown();
        if (sneak) player.setShiftKeyDown(true);
        try {
            action.run();
        } finally {
            player.setShiftKeyDown(before);
        }
    }

    /** Hits the face of the block that points most toward the player's eyes, at that face's centre. */
    private static BlockHitResult hitOn(ServerPlayer player, BlockPos pos) {
        Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Vec3 d = player.getEyePosition(1.0F).subtract(center);
        Direction face;
        if (Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z)) face = d.x >= 0 ? Direction.EAST : Direction.WEST;
        else if (Math.abs(d.y) >= Math.abs(d.z)) face = d.y >= 0 ? Direction.UP : Direction.DOWN;
        else face = d.z >= 0 ? Direction.SOUTH : Direction.NORTH;
        Vec3 at = center.add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return new BlockHitResult(at, face, pos, false);
    }

    /** `sign <title> <page>[ | <page>…]`: the title is one word or "quoted"; \n in a page is a line break. */
    private static void sign(ServerPlayer player, String args) {
        String title, body;
        if (args.startsWith("\"")) {
            int end = args.indexOf('"', 1);
            if (end < 0) throw new ConsoleException("Unclosed \" in the title");
            title = args.substring(1, end);
            body = args.substring(end + 1).trim();
        } else {
            int space = args.indexOf(' ');
            title = space < 0 ? args : args.substring(0, space);
            body = space < 0 ? "" : args.substring(space + 1).trim();
        }
        if (title.isEmpty()) throw new ConsoleException("Usage: player <name> sign <title> <page>[ | <page>…]");
        List<Filterable<Component>> pages = new ArrayList<>();
        for (String page : body.split("\\|", -1)) {
            pages.add(Filterable.passThrough(Component.literal(page.trim().replace("\\n", "\n"))));
        }
        String author = player.getGameProfile().name();
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough(title), author, 0, pages, true));
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        System.out.println(author + " signed \"" + title + "\" (" + pages.size() + " page(s))");
    }

    /** Moves the held stack into the container: first onto matching stacks, then into empty slots. */
    private static void put(ServerPlayer player, ServerLevel level, BlockPos pos) {
        ItemStack held = held(player);
        if (!(level.getBlockEntity(pos) instanceof Container container)) {
            throw new ConsoleException("No container at " + xyz(pos));
        }
        int before = held.getCount();
        String id = itemId(held);
        for (int pass = 0; pass < 2 && !held.isEmpty(); pass++) {
            for (int i = 0; i < container.getContainerSize() && !held.isEmpty(); i++) {
                ItemStack slot = container.getItem(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, held)) {
                    int move = Math.min(held.getCount(), slot.getMaxStackSize() - slot.getCount());
                    if (move > 0) {
                        slot.grow(move);
                        held.shrink(move);
                    }
                } else if (pass == 1 && slot.isEmpty()) {
                    container.setItem(i, held.split(held.getMaxStackSize()));
                }
            }
        }
        container.setChanged();
        if (held.isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        int moved = before - held.getCount();
        System.out.println(player.getGameProfile().name() + " put " + moved + " " + id + " into the container at " + xyz(pos)
                + (held.isEmpty() ? "" : " (" + held.getCount() + " did not fit)"));
    }

    // ---- helpers ----

    /** One slot: id, count, name, damage, enchantments, stored enchantments, book title. */
    private static String describe(ItemStack stack) {
        StringBuilder sb = new StringBuilder(itemId(stack)).append(" x").append(stack.getCount());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) sb.append(" name=\"").append(name.getString()).append('"');
        if (stack.getMaxDamage() > 0) sb.append(" damage=").append(stack.getDamageValue()).append('/').append(stack.getMaxDamage());
        appendEnchantments(sb, " enchantments=", stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantments(sb, " stored_enchantments=", stack.get(DataComponents.STORED_ENCHANTMENTS));
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) sb.append(" book=\"").append(book.title().raw()).append('"');
        return sb.toString();
    }

    private static void appendEnchantments(StringBuilder sb, String label, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) return;
        List<String> parts = new ArrayList<>();
        for (var e : enchantments.entrySet()) {
            String id = e.getKey().unwrapKey().map(k -> k.identifier().toString()).orElse("?");
            parts.add(id + " " + e.getIntValue());
        }
        sb.append(label).append(parts);
    }

    private static void say(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    private static ItemStack held(ServerPlayer player) {
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.isEmpty()) throw new ConsoleException(player.getGameProfile().name() + " holds nothing");
        return held;
    }

    private static String itemId(ItemStack stack) {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new ConsoleException("No player named " + name + " is online");
        return player;
    }

    private static Item item(String text) {
        Identifier id = id(text);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) throw new ConsoleException("Unknown item: " + id);
        return item;
    }

    private static BlockState state(String text) {
        try {
            return BlockState.parse(text);
        } catch (IllegalArgumentException e) {
            throw new ConsoleException(e.getMessage());
        }
    }

    private static Identifier id(String text) {
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw new ConsoleException("Invalid id: " + text);
        return id;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(integer(w[from]), integer(w[from + 1]), integer(w[from + 2]));
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ConsoleException("Invalid integer: " + s);
        }
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ConsoleException("Invalid number: " + s);
        }
    }

    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new ConsoleException("Invalid UUID: " + s);
        }
    }

    private static String xyz(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private static void need(String[] w, int count, String usage) {
        if (w.length < count) throw new ConsoleException("Usage: " + usage);
    }

    /** A console mistake: printed as a plain line. */
    private static final class ConsoleException extends RuntimeException {
        ConsoleException(String message) {
            super(message);
        }
    }
}
