/*
 * Client-to-server request to join or leave a party, sent as the action's ordinal followed by the
 * party id, both as VarInts.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: действие с партией (вступить/выйти). */
public record PartyActionPayload(Action action, int partyId) implements CustomPacketPayload {

    public static final Type<PartyActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "party_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action().ordinal());
                        buf.writeVarInt(p.partyId());
                    },
                    buf -> {
                        // An unknown ordinal decodes as LEAVE rather than throwing, e.g. 0 is
                        // JOIN, while 1 and 5 both become LEAVE; the party id is still read
                        // afterwards, so the buffer is consumed in step with the writer.
                        int ordinal = buf.readVarInt();
                        Action[] all = Action.values();
                        return new PartyActionPayload(ordinal >= 0 && ordinal < all.length ? all[ordinal] : Action.LEAVE,
                                buf.readVarInt());
                    });

    /**
     * Sent by position, so the order of the constants is part of the wire format.
     */
    public enum Action {
        JOIN, LEAVE
    }

    @Override
    public Type<PartyActionPayload> type() {
        return TYPE;
    }
}
