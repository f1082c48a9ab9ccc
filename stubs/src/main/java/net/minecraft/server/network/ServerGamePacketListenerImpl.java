// Stand-in for Minecraft's server side of a player's connection: shows the titles sent to the player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Other packet kinds are dropped; Minecraft sends all.
     */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) player.showOnClient("title", title.text().getString());
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) player.showOnClient("subtitle", subtitle.text().getString());
    }
}
