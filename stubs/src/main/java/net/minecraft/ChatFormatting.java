// Part of the Minecraft/Fabric stand-in (stubs/): chat colours and formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA(0x00AAAA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null),
    UNDERLINE(null),
    ITALIC(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public boolean isColor() { return color != null; }

    /** RGB of a colour, null for a format. */
    public Integer getColor() { return color; }
}
