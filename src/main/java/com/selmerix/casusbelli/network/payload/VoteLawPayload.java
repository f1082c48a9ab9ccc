/*
 * Client-to-server ballot on one law: the law id as a VarInt, followed by a boolean that is true
 * for yes and false for no.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: проголосовать «за» ({@code voteYes}) или «против» по законопроекту. */
public record VoteLawPayload(int lawId, boolean voteYes) implements CustomPacketPayload {

    public static final Type<VoteLawPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "vote_law"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoteLawPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The id must be written before the vote, because the decoder reads them
                        // in that order as constructor arguments.
                        buf.writeVarInt(p.lawId());
                        buf.writeBoolean(p.voteYes());
                    },
                    buf -> new VoteLawPayload(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<VoteLawPayload> type() {
        return TYPE;
    }
}
