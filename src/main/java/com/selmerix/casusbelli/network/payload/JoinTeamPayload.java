/*
 * Sends a client's request to join a team, named by faction id as a single string of up to 64
 * characters, under the casusbelli:join_team type.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client asks the server to move them onto the named in-game team ({@link com.selmerix.casusbelli.Faction#id()}). */
public record JoinTeamPayload(String faction) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<JoinTeamPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "join_team"));

    /**
     * Writer and reader both use the 64-character limit, so a change to one must be made on the
     * other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JoinTeamPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.faction(), 64),
            buf -> new JoinTeamPayload(buf.readUtf(64)));

    @Override
    public CustomPacketPayload.Type<JoinTeamPayload> type() {
        return TYPE;
    }
}
