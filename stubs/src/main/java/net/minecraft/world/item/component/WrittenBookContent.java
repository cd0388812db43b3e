// Part of the Minecraft/Fabric stand-in (stubs/): the WRITTEN_BOOK_CONTENT component (a signed book).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
}
