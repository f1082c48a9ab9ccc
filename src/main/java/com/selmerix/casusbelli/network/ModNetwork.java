/*
 * Registers the mod's custom payload channel and pushes game state out to clients. When the
 * payload registration event fires, one registrar binds six server-to-client payloads to
 * ClientPayloadHandler and twelve client-to-server payloads to ServerPayloadHandler, all under one
 * protocol string. The sync methods each read DiplomacyData from the server and build payloads
 * from it. The diplomacy, laws and parties payloads are the same for everyone, while the politics
 * payload is built separately for each player from that player's faction. The archive is left out
 * of syncAll and goes out only through syncArchive or the single-player syncTo, which openScreen
 * calls before sending its screen payload.
 */
package com.selmerix.casusbelli.network;

import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.ReputationSystem;
import com.selmerix.casusbelli.client.ClientPayloadHandler;
import com.selmerix.casusbelli.config.CasusBelliConfig;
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

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Networking layer: a single registrar on protocol {@link #PROTOCOL_VERSION}.
 */
@EventBusSubscriber(modid = "casusbelli")
public final class ModNetwork {

    /**
     * NeoForge compares this string between client and server for the registered channel, so a
     * client registered under a different value cannot exchange these payloads.
     */
    private static final String PROTOCOL_VERSION = "14";

    private ModNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below goes through this one registrar, so all eighteen payloads share
        // the protocol version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // --- server -> client ---
        registrar.playToClient(DiplomacySyncPayload.TYPE, DiplomacySyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handleDiplomacySync(payload, context));
        registrar.playToClient(LawsSyncPayload.TYPE, LawsSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handleLawsSync(payload, context));
        registrar.playToClient(ArchiveSyncPayload.TYPE, ArchiveSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handleArchiveSync(payload, context));
        registrar.playToClient(PartiesSyncPayload.TYPE, PartiesSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handlePartiesSync(payload, context));
        registrar.playToClient(PoliticsSyncPayload.TYPE, PoliticsSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handlePoliticsSync(payload, context));
        registrar.playToClient(OpenScreenPayload.TYPE, OpenScreenPayload.STREAM_CODEC,
                (payload, context) -> ClientPayloadHandler.handleOpenScreen(payload, context));

        // --- client -> server ---
        registrar.playToServer(DiplomacyActionPayload.TYPE, DiplomacyActionPayload.STREAM_CODEC,
                ServerPayloadHandler::handleDiplomacyAction);
        // Client-to-server payloads are bound to static method references on ServerPayloadHandler,
        // and each of those handlers checks for itself that the context player is a ServerPlayer.
        registrar.playToServer(JoinTeamPayload.TYPE, JoinTeamPayload.STREAM_CODEC,
                ServerPayloadHandler::handleJoinTeam);
        registrar.playToServer(LeaveTeamPayload.TYPE, LeaveTeamPayload.STREAM_CODEC,
                ServerPayloadHandler::handleLeaveTeam);
        registrar.playToServer(EmpireEditPayload.TYPE, EmpireEditPayload.STREAM_CODEC,
                ServerPayloadHandler::handleEmpireEdit);
        registrar.playToServer(ProposeLawPayload.TYPE, ProposeLawPayload.STREAM_CODEC,
                ServerPayloadHandler::handleProposeLaw);
        registrar.playToServer(VoteLawPayload.TYPE, VoteLawPayload.STREAM_CODEC,
                ServerPayloadHandler::handleVoteLaw);
        registrar.playToServer(CreatePartyPayload.TYPE, CreatePartyPayload.STREAM_CODEC,
                ServerPayloadHandler::handleCreateParty);
        registrar.playToServer(PartyActionPayload.TYPE, PartyActionPayload.STREAM_CODEC,
                ServerPayloadHandler::handlePartyAction);
        registrar.playToServer(ElectionVotePayload.TYPE, ElectionVotePayload.STREAM_CODEC,
                ServerPayloadHandler::handleElectionVote);
        registrar.playToServer(CensureVotePayload.TYPE, CensureVotePayload.STREAM_CODEC,
                ServerPayloadHandler::handleCensureVote);
        registrar.playToServer(PoliticsActionPayload.TYPE, PoliticsActionPayload.STREAM_CODEC,
                ServerPayloadHandler::handlePoliticsAction);
        // RequestSync lets a client pull the full state on demand; its handler answers through
        // syncTo for that player only.
        registrar.playToServer(RequestSyncPayload.TYPE, RequestSyncPayload.STREAM_CODEC,
                ServerPayloadHandler::handleRequestSync);

        // This is logged only after every playToClient and playToServer call above has run without
        // throwing.
        CasusBelliMod.LOGGER.info("Casus Belli network channel registered (protocol {})", PROTOCOL_VERSION);
    }

    /** Pushes the full state to every connected client. */
    public static void syncAll(MinecraftServer server) {
        // With nobody online there is no one to receive the broadcast, so the method returns
        // before reading DiplomacyData or building any payload.
        if (server.getPlayerList().getPlayerCount() == 0) return;
        // One DiplomacyData instance feeds every payload in this pass, so all of them describe the
        // same state.
        DiplomacyData data = DiplomacyData.get(server);
        // ReputationSystem.votesToDecide goes in as a per-faction function of the server rather
        // than as precomputed numbers, so the payload can ask for a value for whichever faction it
        // needs.
        PacketDistributor.sendToAllPlayers(
                DiplomacySyncPayload.of(data, f -> ReputationSystem.votesToDecide(server, f)));
        PacketDistributor.sendToAllPlayers(
                LawsSyncPayload.of(data, f -> ReputationSystem.votesToDecide(server, f)));
        // The minimum party size is read from config on every sync, so a changed setting reaches
        // clients on the next sync.
        PacketDistributor.sendToAllPlayers(PartiesSyncPayload.of(data, CasusBelliConfig.minPartyMembers()));

        // Politics is per-viewer: sync each player their own empire's state.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // This is sent per player because politicsFor depends on the recipient's own faction;
            // a broadcast would give everyone the same empire's view.
            PacketDistributor.sendToPlayer(player, politicsFor(data, player));
        }
    }

    /**
     * A player without a faction still receives a politics payload, the empty one, so this method
     * never returns null.
     */
    private static PoliticsSyncPayload politicsFor(DiplomacyData data, ServerPlayer player) {
        Faction faction = DiplomacyManager.factionOf(player);
        return faction == null ? PoliticsSyncPayload.empty() : PoliticsSyncPayload.of(data, faction, player);
    }

    /** Pushes only the archive. */
    public static void syncArchive(MinecraftServer server) {
        // Unlike syncAll, this method has no player-count check and builds the archive payload
        // even when no one is online.
        DiplomacyData data = DiplomacyData.get(server);
        PacketDistributor.sendToAllPlayers(ArchiveSyncPayload.of(data));
    }

    /** Sends the full state to a single player. */
    public static void syncTo(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // A player with no server gets nothing, not even a partial sync.
        if (server == null) return;
        DiplomacyData data = DiplomacyData.get(server);
        PacketDistributor.sendToPlayer(player,
                DiplomacySyncPayload.of(data, f -> ReputationSystem.votesToDecide(server, f)));
        PacketDistributor.sendToPlayer(player,
                LawsSyncPayload.of(data, f -> ReputationSystem.votesToDecide(server, f)));
        PacketDistributor.sendToPlayer(player, PartiesSyncPayload.of(data, CasusBelliConfig.minPartyMembers()));
        PacketDistributor.sendToPlayer(player, politicsFor(data, player));
        // This sends five payloads, one more than syncAll broadcasts: the archive is included
        // here.
        PacketDistributor.sendToPlayer(player, ArchiveSyncPayload.of(data));
    }

    /**
     * Opens a screen on the player's client. The full state is re-sent first so the screen reads
     * current data.
     */
    public static void openScreen(ServerPlayer player, OpenScreenPayload.Screen screen) {
        // Because syncTo includes the archive and this player's politics payload, the opened
        // screen has those as well as the shared diplomacy, laws and parties data.
        syncTo(player);
        PacketDistributor.sendToPlayer(player, new OpenScreenPayload(screen));
    }
}
