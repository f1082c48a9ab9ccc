/*
 * Carries the realm's archive from DiplomacyData to the client as a flat list of entries, each a
 * day, a kind name, a key and a list of argument strings. of() snapshots the archive in its
 * iteration order and keeps the first 200 entries. STREAM_CODEC writes and reads them through
 * write() and read(), which apply the same caps, so both sides agree.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.Archive;
import com.selmerix.casusbelli.DiplomacyData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The shared chronicle of the realm. */
public record ArchiveSyncPayload(List<Entry> entries) implements CustomPacketPayload {

    /** One remembered event: day, kind name, key and localizable arguments. */
    public record Entry(long day, String kind, String key, List<String> args) {
    }

    /**
     * Caps the entry count in of(), write() and read() alike; with 250 archive entries, only the
     * first 200 are sent.
     */
    public static final int MAX_ENTRIES = 200;
    /**
     * An entry with more than eight arguments is sent with only its first eight.
     */
    private static final int MAX_ARGS = 8;
    private static final int MAX_TEXT = 256;

    public static final CustomPacketPayload.Type<ArchiveSyncPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "archive_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf));

    public static ArchiveSyncPayload of(DiplomacyData data) {
        List<Entry> entries = new ArrayList<>();
        for (Archive.Entry e : data.archive()) {
            if (entries.size() >= MAX_ENTRIES) break;
            // The kind enum is sent by its name, and args is copied with List.copyOf, so the
            // payload holds an unmodifiable copy.
            entries.add(new Entry(e.day(), e.kind().name(), e.key(), List.copyOf(e.args())));
        }
        return new ArchiveSyncPayload(entries);
    }

    private static void write(RegistryFriendlyByteBuf buf, ArchiveSyncPayload p) {
        int n = Math.min(p.entries().size(), MAX_ENTRIES);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Entry e = p.entries().get(i);
            buf.writeVarLong(e.day());
            buf.writeUtf(e.kind(), 32);
            buf.writeUtf(e.key(), 128);
            int argc = Math.min(e.args().size(), MAX_ARGS);
            buf.writeVarInt(argc);
            for (int a = 0; a < argc; a++) buf.writeUtf(e.args().get(a), MAX_TEXT);
        }
    }

    private static ArchiveSyncPayload read(RegistryFriendlyByteBuf buf) {
        // The reader applies the same cap as write(), which never writes a count above 200.
        int n = Math.min(buf.readVarInt(), MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long day = buf.readVarLong();
            String kind = buf.readUtf(32);
            String key = buf.readUtf(128);
            int argc = Math.min(buf.readVarInt(), MAX_ARGS);
            List<String> args = new ArrayList<>(argc);
            for (int a = 0; a < argc; a++) args.add(buf.readUtf(MAX_TEXT));
            entries.add(new Entry(day, kind, key, args));
        }
        return new ArchiveSyncPayload(entries);
    }

    @Override
    public CustomPacketPayload.Type<ArchiveSyncPayload> type() {
        return TYPE;
    }
}
