// Part of the Minecraft/Fabric stand-in (stubs/): a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    /**
     * Only literal text is held, unlike Minecraft's MutableComponent, which wraps any
     * ComponentContents, such as translatable, keybind or score text.
     */
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    @Override public String text() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) {
        style = s;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }

    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    @Override public String toString() { return "literal{" + text + "}" + (siblings.isEmpty() ? "" : siblings); }
}
