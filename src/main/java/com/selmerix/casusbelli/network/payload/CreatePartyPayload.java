package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.politics.Party;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client asks to found a new party. */
public record CreatePartyPayload(String name, String tag, String color, int spectrum) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CreatePartyPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "create_party"));

    // The spectrum is shifted by 100 on the wire so it is sent as a non-negative VarInt.
    public static final StreamCodec<RegistryFriendlyByteBuf, CreatePartyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The name, tag and colour limits must match those in the reader below, field
                // for field and in order.
                buf.writeUtf(p.name(), Party.MAX_NAME_LENGTH);
                buf.writeUtf(p.tag(), Party.MAX_TAG_LENGTH);
                buf.writeUtf(p.color(), 32);
                // Example: a spectrum of -100 goes out as 0 and 40 as 140; the reader subtracts
                // 100 again.
                buf.writeVarInt(Party.clampSpectrum(p.spectrum()) + 100);
            },
            buf -> new CreatePartyPayload(buf.readUtf(Party.MAX_NAME_LENGTH), buf.readUtf(Party.MAX_TAG_LENGTH), buf.readUtf(32), buf.readVarInt() - 100));

    @Override
    public CustomPacketPayload.Type<CreatePartyPayload> type() {
        return TYPE;
    }
}
