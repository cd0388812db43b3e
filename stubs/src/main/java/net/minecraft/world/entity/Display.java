// Part of the Minecraft/Fabric stand-in (stubs/): display entities (only the text display); their look is client-side.
package net.minecraft.world.entity;

import com.google.gson.JsonObject;
import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public enum BillboardConstraints { FIXED, CENTER }

    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Transformation transformation;
    private float viewRange = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setBillboardConstraints(BillboardConstraints billboard) { this.billboard = billboard; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setViewRange(float viewRange) { this.viewRange = viewRange; }

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        // Writes FIXED or CENTER where the game writes lowercase names; the transformation is
        // never saved.
        json.addProperty("billboard", billboard.name());
        json.addProperty("view_range", viewRange);
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        if (json.has("billboard")) billboard = BillboardConstraints.valueOf(json.get("billboard").getAsString());
        if (json.has("view_range")) viewRange = json.get("view_range").getAsFloat();
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int backgroundColor = 0x40000000;
        private int lineWidth = 200;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setText(Component text) { this.text = text; }
        public Component getText() { return text; }
        public void setBackgroundColor(int color) { this.backgroundColor = color; }
        public void setLineWidth(int width) { this.lineWidth = width; }
        public byte getFlags() { return flags; }
        public void setFlags(byte flags) { this.flags = flags; }

        @Override
        protected void addAdditionalSaveData(JsonObject json) {
            super.addAdditionalSaveData(json);
            // Saves only the plain string, which is read back as an unstyled literal; the game
            // saves the full component.
            json.addProperty("text", text.getString());
            json.addProperty("background", backgroundColor);
            json.addProperty("line_width", lineWidth);
            // The game saves shadow, see_through, default_background and alignment as separate
            // fields instead of one byte.
            json.addProperty("flags", flags);
        }

        @Override
        protected void readAdditionalSaveData(JsonObject json) {
            super.readAdditionalSaveData(json);
            if (json.has("text")) text = Component.literal(json.get("text").getAsString());
            if (json.has("background")) backgroundColor = json.get("background").getAsInt();
            if (json.has("line_width")) lineWidth = json.get("line_width").getAsInt();
            if (json.has("flags")) flags = json.get("flags").getAsByte();
        }
    }
}
