// Part of the Minecraft/Fabric stand-in (stubs/): what clicking a chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}
}
