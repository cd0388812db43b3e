// Part of the Minecraft/Fabric stand-in (stubs/): text style (colour, bold, italic, underline, click event).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    final TextColor color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final ClickEvent clickEvent;

    Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public TextColor getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, clickEvent); }
    public Style withColor(ChatFormatting f) { return f.isColor() ? withColor(TextColor.fromRgb(f.getColor())) : this; }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, clickEvent); }
    public Style withItalic(Boolean i) { return new Style(color, bold, i, underlined, clickEvent); }
    public Style withUnderlined(Boolean u) { return new Style(color, bold, italic, u, clickEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, e); }

    Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            default -> withColor(f);
        };
    }

    /** This style's set fields over the given one's. */
    Style applyTo(Style under) {
        return new Style(color != null ? color : under.color, bold != null ? bold : under.bold,
                italic != null ? italic : under.italic, underlined != null ? underlined : under.underlined,
                clickEvent != null ? clickEvent : under.clickEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.clickEvent, clickEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, clickEvent); }
}
