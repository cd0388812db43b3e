package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.TradeManifest;
import com.zalneto.mininggolem.web.WebIdeServer;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * Opens a written book to a player as if they right-clicked it, then restores their
 * previous offhand contents after {@value #RESTORE_DELAY_TICKS} ticks.
 *
 * <p>Books are rendered client-side, so to open one from the server we:
 * <ol>
 *   <li>Stash whatever the player has in their offhand.</li>
 *   <li>Place a copy of the target book in the offhand.</li>
 *   <li>Send {@link ClientboundOpenBookPacket} — the client opens its book viewer using the
 *       offhand item.</li>
 *   <li>A few server ticks later, put the stashed offhand item back.</li>
 * </ol>
 *
 * <p>The book in the manifest chest itself is never modified.
 */
public final class ManifestBookOpener {

    /** Wait this many ticks before putting the original offhand item back. */
    private static final int RESTORE_DELAY_TICKS = 5;

    /** Stored stash of the player's original offhand for the pending restore. */
    private static final Map<UUID, ItemStack> STASH = new HashMap<>();
    /** Tick at which to restore the stashed offhand item. */
    private static final Map<UUID, Long> RESTORE_AT = new HashMap<>();

    private ManifestBookOpener() {}

    public static void register() {
        // Restores run at the end of every server tick; without this registration stashed offhand
        // items are never put back.
        ServerTickEvents.END_SERVER_TICK.register(ManifestBookOpener::tickRestores);
    }

    /**
     * Builds a written book titled "Want to Buy" that lists the default manifest entries,
     * used when none of the job's chests holds a manifest book.
     */
    private static ItemStack synthesiseDefaultBook(ServerLevel level) {
        // Default content derived from TradeManifest.defaultManifest(level).
        TradeManifest defaults = TradeManifest.defaultManifest(level);
        StringBuilder body = new StringBuilder();
        body.append("=== DEFAULT MANIFEST ===\n");
        body.append("To customise: copy this book, edit it (book+quill), sign it, ");
        body.append("title it \"Want to Buy\", drop in chest.\n\n");
        body.append("Syntax: enchant [min:level] [maxPrice]\n");
        body.append("Skip prof: !cleric\n\n");
        for (TradeManifest.Entry e : defaults.entries()) {
            // Only the key path is shown, without the namespace; an entry with no registry key
            // prints "?".
            String name = e.enchant().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("?");
            body.append(name);
            // Defaults are left out: min level 1 and max price 64. Level 3 with price 40 prints
            // "name min:3 40".
            if (e.level() > 1) body.append(" min:").append(e.level());
            if (e.maxPrice() != TradeManifest.DEFAULT_MAX_PRICE) body.append(' ').append(e.maxPrice());
            body.append('\n');
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title, author, generation 0, a single page holding the whole body, and resolved set to
        // true.
        WrittenBookContent content = new WrittenBookContent(
            Filterable.passThrough("Want to Buy"),
            "Mining Golem",
            0,
            List.of(Filterable.passThrough(Component.literal(body.toString()))),
            true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return book;
    }

    /**
     * Send an "Edit in browser" link to {@code player}. Gets a token URL via
     * {@link WebIdeServer#issueTokenUrl} and delivers it as an OpenUrl
     * click event so the player can click to open the web IDE directly.
     *
     * <p>Unlike the book flow, nothing is pushed into the offhand — a chat message
     * is sent instead.
     */
    public static void sendWebIdeLink(ServerPlayer player, GolemJob job,
                                       ResourceKey<Level> dimKey) {
        String url = WebIdeServer.issueTokenUrl(player.getUUID(), job, dimKey);
        ClickEvent click;
        // URI.create throws IllegalArgumentException on malformed text; in that case no message is
        // sent.
        try {
            click = new ClickEvent.OpenUrl(URI.create(url));
        } catch (IllegalArgumentException e) {
            MiningGolemMod.LOGGER.warn("[MiningGolem/WebIDE] Could not create URI for web IDE link: {}", url);
            return;
        }
        Component msg = Component.literal("[Mining Golem] Edit in browser → " + url)
                .withStyle(Style.EMPTY
                        .withClickEvent(click)
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true));
        player.sendSystemMessage(msg);
        MiningGolemMod.LOGGER.info("[MiningGolem/WebIDE] Web IDE link sent to {} for job {}",
                player.getGameProfile().name(), job.getUuid());
    }

    /** Main entry point — opens the job's manifest in the given player's offhand slot. */
    public static void open(ServerPlayer player, ServerLevel level, GolemJob job) {
        if (player == null || level == null || job == null) return;

        List<Container> chests = ChestRouter.resolveChests(level, job);
        ItemStack book = findManifestBook(chests);
        // Empty when no chest holds a matching book, so the synthesised default is shown instead.
        if (book.isEmpty()) {
            book = synthesiseDefaultBook(level);
        }

        // Stash the original offhand; keep an earlier stash if a restore is still pending.
        ItemStack currentOff = player.getOffhandItem();
        STASH.putIfAbsent(player.getUUID(), currentOff.copy());

        // Place the book into the offhand and tell the client to open it.
        player.setItemSlot(EquipmentSlot.OFFHAND, book.copy());
        // The book must already sit in the offhand, since the client opens whatever that hand
        // holds.
        player.connection.send(new ClientboundOpenBookPacket(InteractionHand.OFF_HAND));

        // Schedule restore.
        RESTORE_AT.put(player.getUUID(), player.level().getGameTime() + RESTORE_DELAY_TICKS);

        MiningGolemMod.LOGGER.info("[MiningGolem] Manifest book opened for {} on job {}",
            player.getGameProfile().name(), job.getUuid());
    }

    /**
     * Returns the chest's own stack, not a copy, and the first match in chest and slot order wins.
     * Callers copy it before use so the chest book stays unchanged.
     */
    private static ItemStack findManifestBook(List<Container> chests) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) continue;
                WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (content == null) continue;
                // The match ignores case and surrounding whitespace, so " Want To Buy " counts.
                String title = content.title().raw().trim().toLowerCase();
                if (title.equals("want to buy")) return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    // ---- Restore tick ---------------------------------------------------

    private static void tickRestores(MinecraftServer server) {
        if (RESTORE_AT.isEmpty()) return;
        // Explicit iterator so entries can be removed while looping.
        var it = RESTORE_AT.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // A player no longer in the player list keeps the schedule and the stash, so the
            // offhand item is put back when they return.
            if (p == null) continue;
            // Not due yet; a later open() call may have pushed this deadline back.
            if (p.level().getGameTime() < entry.getValue()) continue;
            ItemStack restore = STASH.remove(entry.getKey());
            if (restore != null) {
                // Overwrites whatever the offhand holds at this moment.
                p.setItemSlot(EquipmentSlot.OFFHAND, restore);
            }
            it.remove();
        }
    }
}
