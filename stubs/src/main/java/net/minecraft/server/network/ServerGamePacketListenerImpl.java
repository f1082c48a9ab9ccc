// Stand-in for Minecraft's server side of a player's connection: keeps the packets sent to the player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        if (packet instanceof ClientboundSetTitleTextPacket title) player.showOnClient("title", title.text().getString());
        if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) player.showOnClient("subtitle", subtitle.text().getString());
    }
}
