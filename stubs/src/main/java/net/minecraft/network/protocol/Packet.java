// Stand-in for Minecraft's network packet: here only the ones the server sends to a player.
package net.minecraft.network.protocol;

/**
 * Declares no methods, unlike Minecraft.
 */
public interface Packet<T> {
}
