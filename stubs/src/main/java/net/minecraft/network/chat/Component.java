// Part of the Minecraft/Fabric stand-in (stubs/): chat/item text (literal text + style + sibling parts).
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    Style getStyle();

    List<Component> getSiblings();

    /** This part's own text, without siblings. */
    String text();

    /** Plain text of this part followed by all its siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(text()).setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s);
        return c;
    }
}
