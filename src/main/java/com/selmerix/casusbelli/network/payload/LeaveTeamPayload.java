/*
 * Client-to-server request to leave the sender's team; it has no fields, so the unit codec sends
 * no bytes and decoding yields the shared INSTANCE.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: выйти из своей команды. */
public record LeaveTeamPayload() implements CustomPacketPayload {

    /**
     * Single shared value that the decoder returns; senders can reuse it instead of creating new
     * instances.
     */
    public static final LeaveTeamPayload INSTANCE = new LeaveTeamPayload();

    public static final Type<LeaveTeamPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "leave_team"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LeaveTeamPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<LeaveTeamPayload> type() {
        return TYPE;
    }
}
