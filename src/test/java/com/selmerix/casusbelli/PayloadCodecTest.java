/*
 * Round-trips one sample of each payload type through its public static STREAM_CODEC. It then
 * scans the payload package's compiled classes to check that every top-level CustomPacketPayload
 * found there has a sample. Each sample is encoded into a fresh buffer and decoded from that same
 * buffer. The result must equal the sample and leave no bytes behind, so a field that is written
 * but not read, or read but not written, fails. Samples are matched to classes by simple class
 * name.
 */
package com.selmerix.casusbelli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmerix.casusbelli.network.payload.ArchiveSyncPayload;
import com.selmerix.casusbelli.network.payload.CensureVotePayload;
import com.selmerix.casusbelli.network.payload.CreatePartyPayload;
import com.selmerix.casusbelli.network.payload.DiplomacyActionPayload;
import com.selmerix.casusbelli.network.payload.DiplomacySyncPayload;
import com.selmerix.casusbelli.network.payload.ElectionVotePayload;
import com.selmerix.casusbelli.network.payload.EmpireEditPayload;
import com.selmerix.casusbelli.network.payload.JoinTeamPayload;
import com.selmerix.casusbelli.network.payload.LawsSyncPayload;
import com.selmerix.casusbelli.network.payload.LeaveTeamPayload;
import com.selmerix.casusbelli.network.payload.OpenScreenPayload;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PartyActionPayload;
import com.selmerix.casusbelli.network.payload.PoliticsActionPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;
import com.selmerix.casusbelli.network.payload.ProposeLawPayload;
import com.selmerix.casusbelli.network.payload.RequestSyncPayload;
import com.selmerix.casusbelli.network.payload.VoteLawPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

/** Every payload's STREAM_CODEC gives back what it was given, and reads exactly what it wrote. */
class PayloadCodecTest {

    @Test
    @SuppressWarnings("unchecked")
    void everyPayloadRoundTripsThroughItsStreamCodec() throws Exception {
        Faction west = Faction.byId("west");
        Faction east = Faction.byId("east");
        // The samples stress the wire format: a timestamp of 5,000,000,000 (above the int maximum
        // of 2,147,483,647), negative numbers, empty and multi-entry lists, and maps with several
        // keys. The two INSTANCE payloads cover the singleton types.
        List<CustomPacketPayload> samples = List.of(
                new ArchiveSyncPayload(List.of(
                        new ArchiveSyncPayload.Entry(5_000_000_000L, "LAW", "casusbelli.archive.law_approved",
                                List.of("1", "Roads", "3", "1")),
                        new ArchiveSyncPayload.Entry(0L, "POLITICS", "casusbelli.archive.censure", List.of()))),
                new CensureVotePayload(true),
                new CreatePartyPayload("Red Guard", "REDG", "dark_red", -40),
                new DiplomacyActionPayload("condemn", "west", "east", "for raiding the border"),
                new DiplomacySyncPayload(Set.of(west, east), Map.of(west, 120, east, -30), Map.of(west, 2, east, 6),
                        Map.of(east, "bob"), Map.of(FactionPair.of(west, east).key(), DiplomaticState.GUERRA_IMINENTE),
                        Map.of(FactionPair.of(west, east).key(), new DiplomacySyncPayload.Offer("CEASEFIRE", east, "stop")),
                        6, List.of(new DiplomacySyncPayload.TreatyView("PEACE", "west", List.of("west", "east"),
                                List.of("west"), "no more war"))),
                new ElectionVotePayload(7),
                new EmpireEditPayload(EmpireEditPayload.Action.DISSOLVE, "gaul", "Gallic Empire", "dark_green", "[GAL] "),
                new JoinTeamPayload("east"),
                new LawsSyncPayload(List.of(
                        new LawsSyncPayload.Entry(1, "west", "Roads", "Build more roads", 3, 1, true, false, 90, 4),
                        new LawsSyncPayload.Entry(2, "east", "Walls", "Build walls", 0, 2, false, true, 0, 3))),
                LeaveTeamPayload.INSTANCE,
                new OpenScreenPayload(OpenScreenPayload.Screen.ARCHIVE),
                new PartiesSyncPayload(List.of(new PartiesSyncPayload.Entry(5, "west", "Red Guard", "REDG", "red",
                        -100, "alice", List.of("alice", "bob"), true, 30, 1))),
                new PartyActionPayload(PartyActionPayload.Action.JOIN, 9),
                new PoliticsActionPayload(PoliticsActionPayload.Action.CALL_ELECTION),
                new PoliticsSyncPayload("west", "AUTOCRACY", 3, Map.of(3, 120, 1, 80), 17, true, 42,
                        Map.of(3, 9, 1, 8), false, true, true, 55, 6, 2, 80, 1, false, true, 12, 14, false, 20),
                new ProposeLawPayload("west", "Roads", "Build more roads"),
                RequestSyncPayload.INSTANCE,
                new VoteLawPayload(4, true));

        // Simple names are collected in a TreeSet so that the final comparison prints both sets in
        // sorted order when they differ.
        Set<String> covered = new TreeSet<>();
        for (CustomPacketPayload sample : samples) {
            // getField finds only a public field, and get(null) reads it as a static one. A
            // payload without a public static STREAM_CODEC throws here and so fails the test. The
            // cast is unchecked because the codec's payload type is only known at run time.
            StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>)
                    sample.getClass().getField("STREAM_CODEC").get(null);
            // Each sample gets a fresh unpooled buffer, so bytes left over by one codec cannot
            // reach the next.
            ByteBuf raw = Unpooled.buffer();
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw);
            codec.encode(buf, sample);
            // This relies on each payload's equals comparing content. Set.of and Map.of compare by
            // content, so the order of their elements does not matter.
            assertEquals(sample, codec.decode(buf), sample.getClass().getSimpleName());
            // Zero readable bytes after decoding shows the decoder consumed exactly as many bytes
            // as the encoder wrote.
            assertEquals(0, raw.readableBytes(), sample.getClass().getSimpleName() + " left bytes unread");
            covered.add(sample.getClass().getSimpleName());
        }

        // A payload added to the package without a sample here fails this test.
        Set<String> all = new TreeSet<>();
        String pkg = ArchiveSyncPayload.class.getPackageName();
        // The package folder is found from one known class file. new File(URI) needs a file: URI,
        // so this works when the classes sit in a directory but throws if they are loaded from a
        // jar.
        File folder = new File(ArchiveSyncPayload.class.getResource(ArchiveSyncPayload.class.getSimpleName()
                + ".class").toURI()).getParentFile();
        for (String file : folder.list()) {
            // A '$' marks a nested class such as ArchiveSyncPayload$Entry, so only top-level
            // classes are counted; a payload declared as a nested class would not be.
            if (!file.endsWith(".class") || file.contains("$")) continue;
            // Dropping the six characters of ".class" gives the class name, e.g.
            // VoteLawPayload.class becomes VoteLawPayload.
            Class<?> type = Class.forName(pkg + "." + file.substring(0, file.length() - 6));
            if (CustomPacketPayload.class.isAssignableFrom(type)) all.add(type.getSimpleName());
        }
        // The sets must match in both directions, so a sample whose class is missing from the
        // folder also fails.
        assertEquals(all, covered);
    }
}
