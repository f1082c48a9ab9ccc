/*
 * Sends one client vote on the open censure motion as a single boolean, true for in favour, under
 * the casusbelli:censure_vote type.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The player's vote on the open motion of censure. */
public record CensureVotePayload(boolean inFavour) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CensureVotePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "censure_vote"));

    /**
     * The whole payload is one boolean; the writer and reader touch nothing else.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CensureVotePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.inFavour()),
            buf -> new CensureVotePayload(buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<CensureVotePayload> type() {
        return TYPE;
    }
}
