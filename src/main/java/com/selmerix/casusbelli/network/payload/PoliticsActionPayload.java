/*
 * Client-to-server request for one of three political actions, carried as a single VarInt holding
 * the Action ordinal.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: политическое действие. */
public record PoliticsActionPayload(Action action) implements CustomPacketPayload {

    public static final Type<PoliticsActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "politics_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PoliticsActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.action().ordinal()),
                    buf -> {
                        // An ordinal outside 0 to 2 decodes to PROPOSE_CENSURE, so a bad value
                        // still yields a valid action; 0 is PROCLAIM_AUTOCRACY and 2 is
                        // CALL_ELECTION.
                        int ordinal = buf.readVarInt();
                        Action[] all = Action.values();
                        return new PoliticsActionPayload(ordinal >= 0 && ordinal < all.length ? all[ordinal] : Action.PROPOSE_CENSURE);
                    });

    /**
     * The order of the constants is the wire encoding, so client and server must list them
     * identically.
     */
    public enum Action {
        PROCLAIM_AUTOCRACY,  // объявить автократию
        PROPOSE_CENSURE,     // поднять вопрос о вотуме недоверия
        CALL_ELECTION        // назначить досрочные выборы
    }

    @Override
    public Type<PoliticsActionPayload> type() {
        return TYPE;
    }
}
