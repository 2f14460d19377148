// Stand-in for Minecraft's ClickEvent: what clicking a piece of text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs a command, as if typed in chat. */
    record RunCommand(String command) implements ClickEvent {}
}
