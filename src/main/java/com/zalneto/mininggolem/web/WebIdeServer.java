package com.zalneto.mininggolem.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.ProgrammableStrategy;
import com.zalneto.mininggolem.tasks.TradeManifest;
import com.zalneto.mininggolem.tasks.TradeRollerStrategy;
import com.zalneto.mininggolem.tasks.golem_lang.Interpreter;
import com.zalneto.mininggolem.tasks.golem_lang.ParseError;
import com.zalneto.mininggolem.tasks.golem_lang.Parser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * The Web IDE: a small HTTP server (JDK built-in) serving the read-only dashboard and the program
 * editor, reached through token links the wand hands out.
 *
 * <p>Routes, all under a token:
 * <ul>
 *   <li>{@code GET /dashboard/<token>} and {@code GET /dashboard/<token>/jobs.json} (player-only token)</li>
 *   <li>{@code GET|POST /program/<token>} and {@code POST /lint/<token>} (job token)</li>
 *   <li>{@code GET|POST /library/<token>} (the token's player's saved programs)</li>
 * </ul>
 * Unknown or expired tokens get 403 with no body. World and job access runs on the server thread.
 */
public final class WebIdeServer {

    /** Token lifetime: one hour from issue. */
    private static final long TOKEN_TTL_MS = 60L * 60L * 1000L;
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    private static final TokenStore TOKENS = new TokenStore();
    /** Names of players seen when a dashboard link was issued; jobs store their owner by name. */
    private static final Map<UUID, String> PLAYER_NAMES = new ConcurrentHashMap<>();

    private static volatile MinecraftServer server;
    private static volatile HttpServer http;

    private record Reply(int code, String contentType, String body) {}

    private static final Reply FORBIDDEN = new Reply(403, null, "");
    private static final Reply NOT_FOUND = new Reply(404, null, "");

    private WebIdeServer() {}

    /** Starts the Web IDE when enabled. A bind failure is logged and the game server goes on. */
    public static void start(MinecraftServer mcServer) {
        if (!Config.webIdeEnabled()) return;
        server = mcServer;
        ProgramLibrary.load();
        String host = Config.webIdeBindHost();
        int port = Config.webIdeBindPort();
        try {
            // An empty bind host means all interfaces.
            InetSocketAddress address = host.isEmpty()
                    ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
            HttpServer created = HttpServer.create(address, 0);
            created.createContext("/", WebIdeServer::handle);
            created.start();
            http = created;
            MiningGolemMod.LOGGER.info("[MiningGolem/WebIDE] Web IDE listening on {}", baseUrl());
        } catch (IOException | IllegalArgumentException e) {
            MiningGolemMod.LOGGER.error("[MiningGolem/WebIDE] Could not bind {}:{}, Web IDE not started: {}",
                    host.isEmpty() ? "*" : host, port, e.toString());
        }
    }

    public static void stop() {
        HttpServer running = http;
        http = null;
        if (running != null) {
            running.stop(0);
            MiningGolemMod.LOGGER.info("[MiningGolem/WebIDE] Web IDE stopped");
        }
        server = null;
    }

    /** Issues a player-only token and returns the dashboard URL for it. */
    public static String issueDashboardUrl(UUID player) {
        MinecraftServer mc = server;
        ServerPlayer online = mc == null ? null : mc.getPlayerList().getPlayer(player);
        if (online != null) PLAYER_NAMES.put(player, online.getGameProfile().name());
        String token = TOKENS.issuePlayerOnly(player, System.currentTimeMillis() + TOKEN_TTL_MS);
        return baseUrl() + "/dashboard/" + token;
    }

    /** Issues a token for one job and returns the program editor URL for it. */
    public static String issueTokenUrl(UUID player, GolemJob job, ResourceKey<Level> dim) {
        String token = TOKENS.issue(player, job.getUuid(), dim, System.currentTimeMillis() + TOKEN_TTL_MS);
        return baseUrl() + "/program/" + token;
    }

    /**
     * {@code http://<host>:<port>}: the public host, else the bind host, else localhost. The port
     * is the bound one while the server runs, else the configured one.
     */
    private static String baseUrl() {
        String host = !Config.webIdePublicHost().isEmpty() ? Config.webIdePublicHost()
                : !Config.webIdeBindHost().isEmpty() ? Config.webIdeBindHost()
                : "localhost";
        HttpServer running = http;
        int port = running != null ? running.getAddress().getPort() : Config.webIdeBindPort();
        return "http://" + host + ":" + port;
    }

    // ===== Request handling ==============================================================

    private static void handle(HttpExchange ex) throws IOException {
        // "/program/<token>" → [program, token]; "/dashboard/<token>/jobs.json" → [dashboard, token, jobs.json]
        List<String> seg = Arrays.stream(ex.getRequestURI().getPath().split("/"))
                .filter(s -> !s.isEmpty()).toList();
        Reply reply = (seg.size() == 2 || seg.size() == 3) ? route(ex, seg) : NOT_FOUND;
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        if (reply.contentType() != null) ex.getResponseHeaders().set("Content-Type", reply.contentType());
        // -1 sends no body at all.
        ex.sendResponseHeaders(reply.code(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Reply route(HttpExchange ex, List<String> seg) throws IOException {
        TokenStore.TokenEntry t = TOKENS.lookup(seg.get(1)).orElse(null);
        if (t == null) return FORBIDDEN;
        // Player-only tokens carry no dimension.
        boolean jobToken = t.dimensionKey() != null;
        String what = ex.getRequestMethod() + " " + seg.get(0) + (seg.size() == 3 ? "/" + seg.get(2) : "");
        switch (what) {
            case "GET dashboard":
                return jobToken ? FORBIDDEN : new Reply(200, HTML, DashboardHtml.render());
            case "GET dashboard/jobs.json":
                return jobToken ? FORBIDDEN : onServerThread(() -> jobsJson(t.playerUuid()));
            case "GET program":
                return !jobToken ? FORBIDDEN : withJob(t, (job, level) ->
                        new Reply(200, HTML, EditorHtml.render(bookText(job, level))));
            case "POST program": {
                if (!jobToken) return FORBIDDEN;
                String text = string(readJson(ex), "body");
                return withJob(t, (job, level) -> json(saveBook(job, level, text == null ? "" : text)));
            }
            case "POST lint": {
                if (!jobToken) return FORBIDDEN;
                String text = string(readJson(ex), "body");
                return withJob(t, (job, level) -> json(lint(job, level, text == null ? "" : text)));
            }
            case "GET library":
                return json(library(t.playerUuid(), null));
            case "POST library":
                return json(library(t.playerUuid(), readJson(ex)));
            default:
                return NOT_FOUND;
        }
    }

    private static <T> T onServerThread(Supplier<T> task) {
        return server.submit(task).join();
    }

    /** Runs the action on the server thread with the token's job, or 404 when the job is gone. */
    private static Reply withJob(TokenStore.TokenEntry t, BiFunction<GolemJob, ServerLevel, Reply> action) {
        return onServerThread(() -> {
            ServerLevel level = server.getLevel(t.dimensionKey());
            GolemJob job = level == null ? null : GolemJobManager.forLevel(level).get(t.jobUuid());
            return job == null ? NOT_FOUND : action.apply(job, level);
        });
    }

    private static Reply json(JsonElement body) {
        // JsonElement.toString keeps null members, e.g. {"body":null}.
        return new Reply(200, JSON, body.toString());
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement el = text.isBlank() ? null : JsonParser.parseString(text);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    private static JsonObject status(boolean ok, String errorMessage) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "ok" : "error");
        if (!ok) o.addProperty("message", errorMessage);
        return o;
    }

    // ===== Dashboard =====================================================================

    /** Every job in every level owned by the player (jobs store the owner's name). */
    private static Reply jobsJson(UUID player) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        String name = online != null ? online.getGameProfile().name() : PLAYER_NAMES.get(player);
        JsonArray jobs = new JsonArray();
        for (ServerLevel level : server.getAllLevels()) {
            for (GolemJob job : GolemJobManager.forLevel(level).all()) {
                if (!job.getOwnerName().equals(name)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("type", job.getTaskType());
                o.addProperty("dimension", level.dimension().identifier().toString());
                o.addProperty("workers", job.getWorkerUuids().size());
                o.addProperty("status", job.getStatusText());
                o.addProperty("tradeRolls", job.getTradeRolls());
                o.addProperty("tradeBooksBought", job.getTradeBooksBought());
                o.addProperty("totalBlocksMined", job.getTotalBlocksMined());
                jobs.add(o);
            }
        }
        JsonObject root = new JsonObject();
        root.add("jobs", jobs);
        return json(root);
    }

    // ===== Program book ==================================================================

    /** Title of the job's book: "Program" or "Want to Buy"; null for jobs that have none. */
    private static String bookTitle(GolemJob job) {
        return switch (job.getTaskType()) {
            case ProgrammableStrategy.ID -> "Program";
            case TradeRollerStrategy.ID -> "Want to Buy";
            default -> null;
        };
    }

    /** The book's content when the stack is a written book with that title (case and edge spaces ignored). */
    private static WrittenBookContent bookContent(ItemStack stack, String title) {
        if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) return null;
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null || !content.title().raw().trim().equalsIgnoreCase(title)) return null;
        return content;
    }

    /** Text of the first matching book in the job's chests, pages joined by newlines; "" when none. */
    private static String bookText(GolemJob job, ServerLevel level) {
        String title = bookTitle(job);
        if (title == null) return "";
        for (Container chest : ChestRouter.resolveChests(level, job)) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                WrittenBookContent content = bookContent(chest.getItem(s), title);
                if (content != null) {
                    return content.pages().stream().map(p -> p.raw().getString())
                            .collect(Collectors.joining("\n"));
                }
            }
        }
        return "";
    }

    /**
     * Writes the text as the single page of the job's book in its chests, or of a new written book
     * put into them when there is none; then drops the cached program.
     */
    private static JsonObject saveBook(GolemJob job, ServerLevel level, String text) {
        String title = bookTitle(job);
        if (title == null) return status(false, "this job has no book to edit");
        List<Filterable<Component>> pages = List.of(Filterable.passThrough(Component.literal(text)));
        List<Container> chests = ChestRouter.resolveChests(level, job);
        if (!rewriteBook(chests, title, pages)) {
            ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
            book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                    new WrittenBookContent(Filterable.passThrough(title), job.getOwnerName(), 0, pages, true));
            if (!ChestRouter.canFit(List.of(book), chests)) {
                return status(false, "no room for a new \"" + title + "\" book in the linked chests");
            }
            ChestRouter.deposit(List.of(book), chests);
        }
        ProgrammableStrategy.invalidateCache(job.getUuid());
        // The workers start the new program from its first line.
        job.getWorkerUuids().forEach(Interpreter::cleanup);
        MiningGolemMod.LOGGER.info("[MiningGolem/WebIDE] {} book of job {} saved from the Web IDE",
                title, job.getUuid());
        return status(true, null);
    }

    /** Replaces the pages of the first matching book in the chests; false when there is none. */
    private static boolean rewriteBook(List<Container> chests, String title, List<Filterable<Component>> pages) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                WrittenBookContent old = bookContent(stack, title);
                if (old == null) continue;
                // Title, author and generation are kept; only the pages change.
                stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                        new WrittenBookContent(old.title(), old.author(), old.generation(), pages, true));
                chest.setChanged();
                return true;
            }
        }
        return false;
    }

    /** Lint errors for the job's book language; lines are 0-based. */
    private static JsonObject lint(GolemJob job, ServerLevel level, String text) {
        JsonArray errors = new JsonArray();
        if (ProgrammableStrategy.ID.equals(job.getTaskType())) {
            try {
                Parser.parse(text);
            } catch (ParseError e) {
                // ParseError lines are 1-based.
                errors.add(lintError(e.line() - 1, e.bareMessage()));
            }
        } else if (TradeRollerStrategy.ID.equals(job.getTaskType())) {
            for (TradeManifest.LintError e : TradeManifest.lintText(level, text)) {
                errors.add(lintError(e.line(), e.message()));
            }
        }
        JsonObject root = new JsonObject();
        root.add("errors", errors);
        return root;
    }

    private static JsonObject lintError(int line, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("line", line);
        o.addProperty("message", message);
        return o;
    }

    // ===== Library =======================================================================

    /**
     * GET (request null) lists names. POST {name, delete:true} deletes, {name, body} saves and
     * {name} loads, replying {"body": text or null}.
     */
    private static JsonObject library(UUID player, JsonObject request) {
        if (request == null) {
            JsonArray names = new JsonArray();
            ProgramLibrary.listNames(player).forEach(names::add);
            JsonObject root = new JsonObject();
            root.add("programs", names);
            return root;
        }
        String name = string(request, "name");
        if (request.has("delete") && request.get("delete").getAsBoolean()) {
            return status(ProgramLibrary.delete(player, name), "no program named \"" + name + "\"");
        }
        if (request.has("body")) {
            String body = string(request, "body");
            return status(ProgramLibrary.save(player, name, body == null ? "" : body),
                    "not saved: the name must be 1 to 64 characters and at most 50 programs are kept");
        }
        JsonObject root = new JsonObject();
        root.addProperty("body", ProgramLibrary.get(player, name));
        return root;
    }
}
