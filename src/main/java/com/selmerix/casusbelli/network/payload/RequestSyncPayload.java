/*
 * Client-to-server prompt asking the server to send current data; it has no fields, so the unit
 * codec writes no bytes.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: попросить прислать актуальные данные. */
public record RequestSyncPayload() implements CustomPacketPayload {

    /**
     * Single shared value that decoding returns.
     */
    public static final RequestSyncPayload INSTANCE = new RequestSyncPayload();

    public static final Type<RequestSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "request_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSyncPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestSyncPayload> type() {
        return TYPE;
    }
}
