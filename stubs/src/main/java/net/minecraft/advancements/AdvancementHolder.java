// Part of the Minecraft/Fabric stand-in (stubs/): a loaded advancement (id, title and what completes it).
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.Identifier;

/** requirements: every inner list needs at least one of its criteria; title is null when the advancement has no display. */
public record AdvancementHolder(Identifier id, String title, boolean announceToChat, List<String> criteria,
                                List<List<String>> requirements) {
}
