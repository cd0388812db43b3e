// Part of the Minecraft/Fabric stand-in (stubs/): JSON codec for components (item names, lore, book pages).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.net.URI;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public JsonElement toJson(Component c) {
            JsonObject o = new JsonObject();
            o.addProperty("text", c.text());
            Style s = c.getStyle();
            if (s.color != null) o.addProperty("color", s.color.toString());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.clickEvent instanceof ClickEvent.OpenUrl u) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "open_url");
                e.addProperty("url", u.uri().toString());
                o.add("click_event", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJson(sib));
                o.add("extra", extra);
            }
            return o;
        }

        @Override public Component fromJson(JsonElement j) {
            // A JSON array is not read here (getAsJsonObject throws), while Minecraft also accepts
            // a list of components.
            if (j.isJsonPrimitive()) return Component.literal(j.getAsString());
            JsonObject o = j.getAsJsonObject();
            MutableComponent c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            // Only a "#" hex colour is read; Minecraft also accepts colour names such as red.
            if (o.has("color")) s = s.withColor(Integer.parseInt(o.get("color").getAsString().substring(1), 16));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            // Any click_event becomes OpenUrl from its url field, with action ignored; Minecraft
            // builds the event its action names.
            if (o.has("click_event")) s = s.withClickEvent(new ClickEvent.OpenUrl(URI.create(o.getAsJsonObject("click_event").get("url").getAsString())));
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
            return c;
        }
    };

    private ComponentSerialization() {}
}
