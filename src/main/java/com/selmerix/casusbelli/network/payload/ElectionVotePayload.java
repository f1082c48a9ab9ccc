package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The player's vote in an open election, by party. */
public record ElectionVotePayload(int partyId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ElectionVotePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "election_vote"));

    /**
     * The id goes through without any check; it is only a party number. It is sent as a VarInt,
     * so negative ids take the full five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ElectionVotePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.partyId()),
            buf -> new ElectionVotePayload(buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<ElectionVotePayload> type() {
        return TYPE;
    }
}
