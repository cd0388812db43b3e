// Part of the Minecraft/Fabric stand-in (stubs/): Fabric command registration event.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, context, environment) -> {
        for (CommandRegistrationCallback l : listeners) l.register(dispatcher, context, environment);
    });

    /**
     * The stub's CommandSelection offers only DEDICATED, unlike Minecraft's ALL and INTEGRATED.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
                  Commands.CommandSelection environment);
}
