/*
 * Client-to-server proposal of a new law for a faction, sent as three strings: faction id, title
 * and description.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.LawSystem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Клиент → сервер: предложить закон. */
public record ProposeLawPayload(String faction, String title, String description) implements CustomPacketPayload {

    public static final Type<ProposeLawPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "propose_law"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProposeLawPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Each limit matches the one used when reading, so a string the writer
                        // accepts is never rejected by the reader; the title and description
                        // limits are the same LawSystem constants that LawsSyncPayload uses.
                        buf.writeUtf(p.faction(), 64);
                        buf.writeUtf(p.title(), LawSystem.MAX_TITLE_LENGTH);
                        buf.writeUtf(p.description(), LawSystem.MAX_DESCRIPTION_LENGTH);
                    },
                    buf -> new ProposeLawPayload(buf.readUtf(64), buf.readUtf(LawSystem.MAX_TITLE_LENGTH), buf.readUtf(LawSystem.MAX_DESCRIPTION_LENGTH)));

    @Override
    public Type<ProposeLawPayload> type() {
        return TYPE;
    }
}
