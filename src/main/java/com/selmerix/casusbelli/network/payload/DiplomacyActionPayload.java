/*
 * Carries a client's request to change relations between two factions as four strings: an action,
 * the acting faction, the target and a free-form argument, each with a fixed length limit.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client asks the server to change diplomatic relations between two factions. */
public record DiplomacyActionPayload(String action, String faction, String target, String argument) implements CustomPacketPayload {

    public static final int MAX_ARGUMENT_LENGTH = 200;

    public static final CustomPacketPayload.Type<DiplomacyActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "diplomacy_action"));

    /**
     * Fields are written and read in the same order with the same limits: 64 characters each for
     * action, faction and target, and MAX_ARGUMENT_LENGTH for the argument.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DiplomacyActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.action(), 64);
                buf.writeUtf(p.faction(), 64);
                buf.writeUtf(p.target(), 64);
                buf.writeUtf(p.argument(), MAX_ARGUMENT_LENGTH);
            },
            buf -> new DiplomacyActionPayload(buf.readUtf(64), buf.readUtf(64), buf.readUtf(64), buf.readUtf(MAX_ARGUMENT_LENGTH)));

    @Override
    public CustomPacketPayload.Type<DiplomacyActionPayload> type() {
        return TYPE;
    }
}
