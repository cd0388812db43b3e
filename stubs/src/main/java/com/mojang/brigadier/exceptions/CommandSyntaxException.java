// Part of the Minecraft/Fabric stand-in (stubs/): Brigadier parse/execute error.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
