/*
 * Server-to-client order to open one of the Screen views, sent as the enum constant's ordinal in a
 * single VarInt.
 */
package com.selmerix.casusbelli.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Сервер → клиент: открыть экран. */
public record OpenScreenPayload(Screen screen) implements CustomPacketPayload {

    public static final Type<OpenScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "open_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.screen().ordinal()),
                    buf -> new OpenScreenPayload(fromOrdinal(buf.readVarInt())));

    /**
     * An ordinal outside the enum falls back to DIPLOMACY instead of failing, e.g. 2 decodes to
     * PARLIAMENT, while 9 or -1 decodes to DIPLOMACY.
     */
    private static Screen fromOrdinal(int i) {
        Screen[] all = Screen.values();
        return i >= 0 && i < all.length ? all[i] : Screen.DIPLOMACY;
    }

    /**
     * Constants are sent by position, so client and server need the same order; reordering them
     * changes which screen a number opens.
     */
    public enum Screen {
        DIPLOMACY, LAWS, PARLIAMENT, ARCHIVE
    }

    @Override
    public Type<OpenScreenPayload> type() {
        return TYPE;
    }
}
