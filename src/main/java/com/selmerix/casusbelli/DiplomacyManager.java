package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.network.ModNetwork;
import com.selmerix.casusbelli.politics.PartySystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * The war‑room. One static entry point for teams, diplomatic actions, requests,
 * treaties, boss bars and sounds. A declaration of war is not just a state flip,
 * it cascades: allies get called to arms, the boss bar turns, the war sound
 * plays and reputation takes the hit.
 */
public final class DiplomacyManager {
    private static final Map<Faction, ServerBossEvent> BARS = new LinkedHashMap<>();
    /** What each player was last made to hear. */
    private static final Map<UUID, Playing> LAST_SOUND = new HashMap<>();

    /** Edge detector — we announce the world war only once it begins. */
    private static boolean worldWarAnnounced;

    private record Playing(ResourceLocation id, ModSound.Priority priority, long at) {}

    /** Two non-chatter sounds closer than this: the newer one is dropped. */
    private static final long SAME_TICK_MILLIS = 120L;

    private DiplomacyManager() {}

    public static void init(MinecraftServer server) {
        setupTeams(server);
        // A world war already in the save was announced when it began, not again on each start.
        worldWarAnnounced = isWorldWar(DiplomacyData.get(server));
        updateBossBar(server);
        CasusBelliMod.LOGGER.info("Casus Belli ready ({})", CasusBelliConfig.summary());
    }

    // -------------------------------------------------------------- Teams --

    public static void setupTeams(MinecraftServer server) {
        Scoreboard board = server.getScoreboard();
        for (Faction f : Faction.active()) {
            PlayerTeam team = board.getPlayerTeam(f.teamName());
            if (team == null) {
                team = board.addPlayerTeam(f.teamName());
                CasusBelliMod.LOGGER.info("Created scoreboard team '{}'", f.teamName());
            }
            team.setDisplayName(f.loudName());
            team.setColor(f.color());
            team.setPlayerPrefix(Component.literal(f.prefix())
                .withStyle(f.color(), ChatFormatting.BOLD));
            team.setNameTagVisibility(CasusBelliConfig.nameTagVisibility());
            team.setAllowFriendlyFire(CasusBelliConfig.friendlyFire());
        }
    }

    public static boolean joinTeam(ServerPlayer player, Faction faction) {
        MinecraftServer server = player.getServer();
        if (server == null || faction == null) return false;
        Scoreboard board = server.getScoreboard();
        PlayerTeam team = board.getPlayerTeam(faction.teamName());
        if (team == null) {
            // If the team is missing, for example after a scoreboard reset, every active team is
            // recreated once before giving up.
            setupTeams(server);
            team = board.getPlayerTeam(faction.teamName());
            if (team == null) return false;
        }
        String user = player.getScoreboardName();
        PlayerTeam current = board.getPlayersTeam(user);
        // Joining your own team again changes nothing and returns false, so no leader check and no
        // sync happen.
        if (current != null && current.equals(team)) {
            player.sendSystemMessage(Component.translatable("casusbelli.msg.already_member", faction.coloredName()).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        DiplomacyData data = DiplomacyData.get(server);
        if (current != null) {
            board.removePlayerFromTeam(user, current);
            // Moving straight to another empire gives up the old one's leadership and party seat,
            // as leaving does.
            Faction led = data.factionLedBy(user);
            if (led != null) {
                data.setLeader(led, null);
                broadcast(server, Component.translatable("casusbelli.msg.no_leader", led.loudName()));
            }
            PartySystem.onLeaveEmpire(server, player);
        }
        board.addPlayerToTeam(user, team);

        // The first member to join a faction with no leader becomes its leader.
        if (data.leader(faction) == null) {
            data.setLeader(faction, user);
            broadcast(server, Component.translatable("casusbelli.msg.leader_now", Component.literal(user), faction.loudName()));
        }
        player.sendSystemMessage(Component.translatable("casusbelli.msg.joined", faction.coloredName()));
        syncAll(server);
        return true;
    }

    public static boolean leaveTeam(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        Scoreboard board = server.getScoreboard();
        String user = player.getScoreboardName();
        PlayerTeam current = board.getPlayersTeam(user);
        if (current == null) {
            player.sendSystemMessage(Component.translatable("casusbelli.msg.not_in_empire").withStyle(ChatFormatting.RED));
            return false;
        }
        board.removePlayerFromTeam(user, current);
        DiplomacyData data = DiplomacyData.get(server);
        // The leadership lookup goes by scoreboard name, independent of the team just left, so a
        // leader loses the role whichever team they were on.
        Faction led = data.factionLedBy(user);
        if (led != null) {
            data.setLeader(led, null);
            broadcast(server, Component.translatable("casusbelli.msg.no_leader", led.loudName()));
        }
        PartySystem.onLeaveEmpire(server, player);
        player.sendSystemMessage(Component.translatable("casusbelli.msg.left").withStyle(ChatFormatting.RED));
        syncAll(server);
        return true;
    }

    public static Faction factionOf(ServerPlayer player) {
        PlayerTeam team = player.getScoreboard().getPlayersTeam(player.getScoreboardName());
        return team == null ? null : Faction.parse(team.getName());
    }

    /**
     * The faction whose foreign policy a player speaks for. Leaders act for their
     * own faction; ordinary members only when actions are not leader-only.
     */
    public static Faction actingFactionFor(MinecraftServer server, ServerPlayer player) {
        DiplomacyData data = DiplomacyData.get(server);
        Faction led = data.factionLedBy(player.getScoreboardName());
        if (led != null) return led;
        // A non-leader gets null under leader-only rules even when they belong to a faction, and
        // callers must treat null as "may not act".
        if (CasusBelliConfig.leaderOnlyActions()) return null;
        return factionOf(player);
    }

    // ---------------------------------------------------- Actions / rules --

    /** Single source of truth for which diplomatic action is allowed between two factions. */
    public static boolean canPerformAction(MinecraftServer server, String action, Faction actor, Faction target) {
        DiplomacyData data = DiplomacyData.get(server);
        DiplomaticState state = data.state(actor, target);
        // The action name is matched case-insensitively. Unknown names are refused by the default
        // branch. Callers and canPerformAction must agree on these strings.
        return switch (action.toLowerCase()) {
            case "preparewar" -> state == DiplomaticState.TENSO;
            // A faction already at war may skip the imminent-war step against anyone it is neither
            // allied with nor already fighting. Otherwise war needs GUERRA_IMINENTE, which in turn
            // comes from TENSO via preparewar.
            case "declarewar" -> state == DiplomaticState.GUERRA_IMINENTE
                || (!state.isAllied() && !state.isAtWar() && alreadyFighting(server, actor));
            // A peace treaty can also cancel an imminent war, but a ceasefire applies only to open
            // war.
            case "peacetreaty" -> state == DiplomaticState.GUERRA
                || state == DiplomaticState.GUERRA_IMINENTE;
            case "ceasefire" -> state == DiplomaticState.GUERRA;
            case "announce", "tradeagreement" -> true;
            case "condemn" -> !state.isAllied();
            case "alliance" -> state == DiplomaticState.PAZ && canAlly(server, actor, target);
            case "breakalliance" -> state.isAllied();
            default -> false;
        };
    }

    public static boolean alreadyFighting(MinecraftServer server, Faction faction) {
        return faction != null && !DiplomacyData.get(server).atWarWith(faction).isEmpty();
    }

    /** Whether a formal alliance may be concluded right now between two powers. */
    public static boolean canAlly(MinecraftServer server, Faction a, Faction b) {
        if (!CasusBelliConfig.alliancesEnabled() || a == null || b == null || a == b) return false;
        // Faction.all(), not active(), is counted against the minimum number of empires.
        if (Faction.all().size() < CasusBelliConfig.allianceMinEmpires()) return false;
        DiplomacyData data = DiplomacyData.get(server);
        int cap = CasusBelliConfig.maxAlliances();
        // Both sides must be under the alliance cap. With a cap of 2, a faction that already has
        // two allies can't take a third.
        return data.alliesOf(a).size() < cap && data.alliesOf(b).size() < cap;
    }

    // ------------------------------------------------------------- Actions --

    public static void condemn(MinecraftServer server, Faction accuser, Faction target, String reason) {
        if (accuser == target) return;
        if (!canPerformAction(server, "condemn", accuser, target)) return;
        DiplomacyData data = DiplomacyData.get(server);
        // Condemning escalates only from peace. Factions already at TENSO or at war keep their
        // state but still apply the penalty.
        if (data.state(accuser, target) == DiplomaticState.PAZ) {
            data.setState(accuser, target, DiplomaticState.TENSO);
        }
        adjustReputation(server, target, -CasusBelliConfig.condemnPenalty());
        Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.condemn", Archive.plain(accuser.loudName()), Archive.plain(target.loudName()), reason);
        playToAll(server, ModSound.CONDEMN);
        broadcast(server, Component.translatable("casusbelli.msg.condemn", target.loudName(), Component.literal(reason).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GOLD));
        title(server, Component.translatable("casusbelli.msg.condemn.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), Component.literal(reason).withStyle(target.color(), ChatFormatting.BOLD));
        afterChange(server);
    }

    public static void prepareWar(MinecraftServer server, Faction faction, Faction target) {
        if (faction == target) return;
        if (!canPerformAction(server, "preparewar", faction, target)) return;
        DiplomacyData.get(server).setState(faction, target, DiplomaticState.GUERRA_IMINENTE);
        Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.prepare_war", Archive.plain(faction.loudName()), Archive.plain(target.loudName()));
        playToAll(server, ModSound.PREPARE_WAR);
        broadcast(server, Component.translatable("casusbelli.msg.prepare_war", faction.loudName(), target.loudName()));
        title(server, Component.translatable("casusbelli.msg.prepare_war.title").withStyle(ChatFormatting.RED, ChatFormatting.BOLD), Component.translatable("casusbelli.msg.prepare_war.subtitle", faction.coloredName()).withStyle(ChatFormatting.GOLD));
        afterChange(server);
    }

    public static void declareWar(MinecraftServer server, Faction aggressor, Faction defender) {
        if (aggressor == defender) return;
        if (!canPerformAction(server, "declarewar", aggressor, defender)) return;

        DiplomacyData data = DiplomacyData.get(server);
        data.setState(aggressor, defender, DiplomaticState.GUERRA);
        adjustReputation(server, aggressor, -CasusBelliConfig.warPenalty());
        Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.declare_war", Archive.plain(aggressor.loudName()), Archive.plain(defender.loudName()));

        playToAll(server, ModSound.WAR_DECLARE);
        broadcast(server, Component.translatable("casusbelli.msg.declare_war", aggressor.loudName(), defender.loudName()).withStyle(ChatFormatting.DARK_RED));
        title(server, Component.translatable("casusbelli.msg.declare_war.title").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), Component.translatable("casusbelli.msg.declare_war.subtitle", aggressor.coloredName(), defender.coloredName()).withStyle(ChatFormatting.GOLD));

        // The defender's allies are called to arms.
        callToArms(server, defender, aggressor);
        afterChange(server);
    }

    public static void tradeAgreement(MinecraftServer server, Faction a, Faction b, String terms) {
        adjustReputation(server, a, CasusBelliConfig.tradeBonus());
        adjustReputation(server, b, CasusBelliConfig.tradeBonus());
        // Blank terms are archived as "-" so the archive entry always has its third argument
        // filled.
        Archive.record(server, Archive.Kind.PEACE, "casusbelli.archive.trade", Archive.plain(a.loudName()), Archive.plain(b.loudName()), terms == null || terms.isBlank() ? "-" : terms);
        playToAll(server, ModSound.TRADE);
        broadcast(server, Component.translatable("casusbelli.msg.trade", a.coloredName(), b.coloredName()).withStyle(ChatFormatting.GOLD));
        if (terms != null && !terms.isBlank()) {
            broadcast(server, Component.translatable("casusbelli.msg.trade.terms", Component.literal(terms).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.YELLOW));
        }
        title(server, Component.translatable("casusbelli.msg.trade.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), terms == null || terms.isBlank() ? Component.translatable("casusbelli.msg.trade.subtitle").withStyle(ChatFormatting.YELLOW) : Component.literal(terms).withStyle(ChatFormatting.YELLOW));
        afterChange(server);
    }

    public static boolean peaceTreaty(MinecraftServer server, Faction a, Faction b) {
        if (a == b) return false;
        if (!canPerformAction(server, "peacetreaty", a, b)) return false;
        DiplomacyData data = DiplomacyData.get(server);
        // The front includes imminent wars, matching the peacetreaty rule above, so a treaty also
        // stands down pairs that are still only preparing.
        return applyPeace(server, warFront(data, a, b, true), a, b, false);
    }

    /**
     * Close every front named in {@code agreed} that is still fighting, and
     * announce it naming every member of each side's bloc on those fronts.
     * Returns false when nothing was closed.
     */
    private static boolean applyPeace(MinecraftServer server, List<FactionPair> agreed,
                                      Faction a, Faction b, boolean ceasefire) {
        DiplomacyData data = DiplomacyData.get(server);
        List<FactionPair> closed = new ArrayList<>();
        for (FactionPair pair : agreed) {
            DiplomaticState state = data.state(pair);
            // For a ceasefire, pairs that are still only imminent are skipped. A ceasefire moves
            // open wars to TENSO, while peace moves wars and imminent wars to PAZ.
            boolean fighting = state.isAtWar()
                || (!ceasefire && state == DiplomaticState.GUERRA_IMINENTE);
            if (!fighting) continue;
            data.setState(pair.low(), pair.high(),
                ceasefire ? DiplomaticState.TENSO : DiplomaticState.PAZ);
            closed.add(pair);
        }
        // Nothing is announced and afterChange is not run when every agreed pair had already
        // stopped fighting. Callers treat false as a moot treaty.
        if (closed.isEmpty()) return false;

        List<Faction> sideA = sideOf(closed, data, a);
        List<Faction> sideB = sideOf(closed, data, b);
        // More than one closed pair switches the text to the bloc variant, which names every
        // member of each side found on the closed fronts.
        boolean bloc = closed.size() > 1;

        if (ceasefire) {
            Archive.record(server, Archive.Kind.PEACE, bloc ? "casusbelli.archive.ceasefire_bloc" : "casusbelli.archive.ceasefire", Archive.plain(nameList(sideA)), Archive.plain(nameList(sideB)));
            playToAll(server, ModSound.CEASE_FIRE);
            broadcast(server, Component.translatable(bloc ? "casusbelli.msg.ceasefire_bloc" : "casusbelli.msg.ceasefire", nameList(sideA), nameList(sideB)).withStyle(ChatFormatting.YELLOW));
        } else {
            Archive.record(server, Archive.Kind.PEACE, bloc ? "casusbelli.archive.peace_bloc" : "casusbelli.archive.peace", Archive.plain(nameList(sideA)), Archive.plain(nameList(sideB)));
            playToAll(server, ModSound.PEACE_TREATY);
            broadcast(server, Component.translatable(bloc ? "casusbelli.msg.peace_bloc" : "casusbelli.msg.peace", nameList(sideA), nameList(sideB)).withStyle(ChatFormatting.GREEN));
            title(server, Component.translatable("casusbelli.msg.peace.title").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), Component.translatable("casusbelli.msg.peace.subtitle").withStyle(ChatFormatting.YELLOW));
        }
        afterChange(server);
        return true;
    }

    /**
     * Put {@code proposer}'s signature on a treaty across every front in
     * {@code front}, and table it. The proposer is the only one who has signed,
     * so nothing changes until the rest have put theirs down.
     */
    private static void proposeTreaty(MinecraftServer server, Faction proposer, RequestType type,
                                      String terms, List<FactionPair> front) {
        DiplomacyData data = DiplomacyData.get(server);
        List<Faction> participants = new ArrayList<>();
        for (FactionPair pair : front) {
            if (!participants.contains(pair.low())) participants.add(pair.low());
            if (!participants.contains(pair.high())) participants.add(pair.high());
        }
        // Defensive: the proposer must be one of the participants to sign it.
        if (!participants.contains(proposer)) return;

        // The treaty key is derived from the participant list. A new proposal with the same
        // participants takes the old treaty off the table, and its signatures are lost, since the
        // new one starts with only the proposer.
        String key = DiplomacyData.Treaty.keyOf(participants);
        if (data.takeTreaty(key) != null) {
            // A fresh proposal of the same shape replaces the one on the table.
            CasusBelliMod.LOGGER.debug("Replacing the treaty already on the table for {}", key);
        }

        List<Faction> signed = new ArrayList<>();
        signed.add(proposer);
        data.putTreaty(new DiplomacyData.Treaty(type, proposer, participants, signed, terms,
            DiplomacyData.writePairs(front), System.currentTimeMillis()));

        broadcast(server, Component.translatable("casusbelli.msg.treaty_proposed", proposer.loudName(), type.display(), nameList(participants)).withStyle(ChatFormatting.YELLOW));
        if (terms != null && !terms.isBlank()) {
            broadcast(server, Component.translatable("casusbelli.msg.request_terms", Component.literal(terms).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY));
        }
        // The treaty is read back by faction rather than the local object being used, so the
        // announced count reflects what the store now holds.
        announceOutstanding(server, data.treatyFor(proposer));
        syncAll(server);
    }

    /** {@code faction} puts its signature on the treaty on the table, if it owes one. */
    public static void signTreaty(MinecraftServer server, Faction faction) {
        DiplomacyData data = DiplomacyData.get(server);
        DiplomacyData.Treaty treaty = data.treatyFor(faction);
        if (treaty == null || treaty.signed().contains(faction)) return;

        List<Faction> signed = new ArrayList<>(treaty.signed());
        signed.add(faction);
        DiplomacyData.Treaty updated = new DiplomacyData.Treaty(treaty.type(), treaty.proposer(),
            treaty.participants(), signed, treaty.terms(), treaty.front(), treaty.sentAt());

        broadcast(server, Component.translatable("casusbelli.msg.treaty_signed", faction.loudName()).withStyle(ChatFormatting.GREEN));

        // Once the last signature completes the treaty, it is taken off the table before it is
        // applied, so the stored copy is not left behind with every signature on it.
        if (updated.complete()) {
            data.takeTreaty(treaty.key());
            applyTreaty(server, updated);
            return;
        }
        // An incomplete treaty is re-stored under the same key, which replaces the earlier copy
        // that had fewer signatures.
        data.putTreaty(updated);
        announceOutstanding(server, updated);
        syncAll(server);
    }

    /** {@code rejecter} refuses, or simply does not sign before the treaty lapses. */
    public static void rejectTreaty(MinecraftServer server, Faction rejecter, boolean expired) {
        DiplomacyData data = DiplomacyData.get(server);
        DiplomacyData.Treaty treaty = data.treatyFor(rejecter);
        if (treaty == null) return;
        // A single refusal, or a lapse, removes the treaty for every participant, and no
        // reputation changes.
        data.takeTreaty(treaty.key());
        broadcast(server, Component.translatable(expired ? "casusbelli.msg.treaty_lapsed" : "casusbelli.msg.treaty_refused", rejecter.loudName(), treaty.type().display()).withStyle(ChatFormatting.RED));
        syncAll(server);
    }

    private static void applyTreaty(MinecraftServer server, DiplomacyData.Treaty treaty) {
        List<FactionPair> agreed = treaty.pairs();
        if (agreed.isEmpty()) {
            broadcast(server, Component.translatable("casusbelli.msg.treaty_moot").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            syncAll(server);
            return;
        }

        // Announce the peace from the proposer's side, against whoever it faced
        // on the front; fall back to the first pair if the proposer has no front.
        Faction a = treaty.proposer();
        Faction b = null;
        for (FactionPair pair : agreed) {
            if (pair.has(a)) {
                b = pair.opposite(a);
                break;
            }
        }
        if (b == null) {
            b = agreed.get(0).high();
            a = agreed.get(0).low();
        }

        boolean closed = applyPeace(server, agreed, a, b, treaty.type() == RequestType.CEASEFIRE);
        if (!closed) {
            broadcast(server, Component.translatable("casusbelli.msg.treaty_moot").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            syncAll(server);
            return;
        }
        // Every participant except the proposer is rewarded for signing.
        for (Faction faction : treaty.participants()) {
            // The proposer is excluded from the de-escalation reward. This is compared by
            // identity, like the rest of this class's Faction checks.
            if (faction == treaty.proposer()) continue;
            rewardDeescalation(server, faction);
        }
        afterChange(server);
    }

    private static void announceOutstanding(MinecraftServer server, DiplomacyData.Treaty treaty) {
        if (treaty == null || treaty.complete()) return;
        broadcast(server, Component.translatable("casusbelli.msg.treaty_waiting", treaty.signed().size(), treaty.participants().size(), nameList(treaty.outstanding())).withStyle(ChatFormatting.GRAY));
    }

    /** The faction followed by each of its allies. */
    public static List<Faction> blocOf(DiplomacyData data, Faction faction) {
        List<Faction> bloc = new ArrayList<>();
        bloc.add(faction);
        for (Faction ally : data.alliesOf(faction)) {
            if (!bloc.contains(ally)) bloc.add(ally);
        }
        return bloc;
    }

    /**
     * Every front between the two blocs. With allies in play a single quarrel
     * stops being one pair: ceasefire a and b and their friends are still
     * shelling each other.
     */
    private static List<FactionPair> warFront(DiplomacyData data, Faction a, Faction b, boolean includeImminent) {
        List<FactionPair> front = new ArrayList<>();
        for (Faction x : blocOf(data, a)) {
            for (Faction y : blocOf(data, b)) {
                // A faction allied to both sides appears in both blocs, so x == y is skipped
                // rather than being compared with itself.
                if (x == y) continue;
                DiplomaticState state = data.state(x, y);
                boolean fighting = state.isAtWar()
                    || (includeImminent && state == DiplomaticState.GUERRA_IMINENTE);
                FactionPair pair = FactionPair.of(x, y);
                // Each FactionPair is added once even if it is found from both blocs. This relies
                // on FactionPair.of producing equal pairs regardless of argument order.
                if (fighting && !front.contains(pair)) front.add(pair);
            }
        }
        return front;
    }

    /** Members of {@code faction}'s bloc that appear on the front, or the faction alone if none do. */
    private static List<Faction> sideOf(List<FactionPair> front, DiplomacyData data, Faction faction) {
        List<Faction> bloc = blocOf(data, faction);
        List<Faction> involved = new ArrayList<>();
        for (Faction member : bloc) {
            for (FactionPair pair : front) {
                if (pair.has(member) && !involved.contains(member)) involved.add(member);
            }
        }
        // When none of the faction's bloc is on the closed fronts, the faction alone is named so
        // the announcement never shows an empty side.
        return involved.isEmpty() ? List.of(faction) : involved;
    }

    public static boolean ceaseFire(MinecraftServer server, Faction a, Faction b) {
        if (a == b) return false;
        if (!canPerformAction(server, "ceasefire", a, b)) return false;
        DiplomacyData data = DiplomacyData.get(server);
        return applyPeace(server, warFront(data, a, b, false), a, b, true);
    }

    public static void changeLeader(MinecraftServer server, Faction faction, String leaderName) {
        DiplomacyData.get(server).setLeader(faction, leaderName);
        playToAll(server, ModSound.CHANGE_LEADER);
        broadcast(server, Component.translatable("casusbelli.msg.new_leader", faction.loudName(), Component.literal(leaderName).withStyle(ChatFormatting.WHITE)));
        afterChange(server);
    }

    // ------------------------------------------------------------ Alliances --

    /** Conclude a formal alliance between two powers that both agreed to it. */
    public static void formAlliance(MinecraftServer server, Faction a, Faction b) {
        DiplomacyData data = DiplomacyData.get(server);
        // canAlly already refuses a == b. The PAZ check repeats the request-time rule, because
        // state may have changed while the offer sat pending.
        if (a == b || !canAlly(server, a, b) || data.state(a, b) != DiplomaticState.PAZ) {
            broadcast(server, Component.translatable("casusbelli.msg.alliance_failed", a.loudName(), b.loudName()).withStyle(ChatFormatting.GRAY));
            return;
        }
        data.setState(a, b, DiplomaticState.ALIANCA);
        playToAll(server, ModSound.TREATY);
        broadcast(server, Component.translatable("casusbelli.msg.alliance_formed", a.loudName(), b.loudName()).withStyle(ChatFormatting.AQUA));
        Archive.record(server, Archive.Kind.PEACE, "casusbelli.archive.alliance_formed", Archive.plain(a.loudName()), Archive.plain(b.loudName()));
        afterChange(server);
    }

    /** Repudiate an alliance — it scars the breaker's reputation. */
    public static void breakAlliance(MinecraftServer server, Faction breaker, Faction other) {
        DiplomacyData data = DiplomacyData.get(server);
        if (!data.state(breaker, other).isAllied()) return;
        data.setState(breaker, other, DiplomaticState.PAZ);
        // Any offer pending between the former allies is removed together with the alliance.
        data.takeRequest(breaker, other);
        adjustReputation(server, breaker, -CasusBelliConfig.allianceBrokenPenalty());
        broadcast(server, Component.translatable("casusbelli.msg.alliance_broken", breaker.loudName(), other.loudName()).withStyle(ChatFormatting.YELLOW));
        Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.alliance_broken", Archive.plain(breaker.loudName()), Archive.plain(other.loudName()));
        afterChange(server);
    }

    /**
     * When {@code defender} is attacked, every ally with a pact in force is
     * called to declare war on the aggressor too.
     */
    private static void callToArms(MinecraftServer server, Faction defender, Faction aggressor) {
        if (!CasusBelliConfig.alliancesEnabled()) return;
        DiplomacyData data = DiplomacyData.get(server);
        for (Faction ally : data.alliesOf(defender)) {
            if (ally == aggressor) continue;
            // Allies already at war with the aggressor, or allied to it, are not called, so a
            // faction allied to both sides is not forced to choose.
            if (data.state(ally, aggressor).isAtWar() || data.state(ally, aggressor).isAllied()) continue;
            if (data.hasPendingRequest(defender, ally)) {
                // One offer at a time per pair.
                CasusBelliMod.LOGGER.debug("Not calling {} to arms for {}: they already have an offer pending.", ally, defender);
                continue;
            }
            // The aggressor's id travels in the request's terms field, and honourCall parses it
            // back from there.
            data.putRequest(defender, ally, RequestType.CALL_TO_ARMS, aggressor.id());
            broadcast(server, Component.translatable("casusbelli.msg.call_to_arms", defender.loudName(), ally.loudName(), aggressor.loudName()).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * {@code caller} asks its ally {@code ally} to declare war on {@code enemies}
     * on their side.
     */
    public static void callAllyToWar(MinecraftServer server, Faction caller, Faction ally, List<Faction> enemies) {
        if (caller == null || ally == null || enemies == null || caller == ally) return;
        DiplomacyData data = DiplomacyData.get(server);
        if (!data.state(caller, ally).isAllied()) return;

        // Only enemies the caller is at war with and the ally is neither fighting
        // nor allied to.
        List<Faction> valid = new ArrayList<>();
        for (Faction enemy : enemies) {
            if (enemy == null || enemy == ally || enemy == caller) continue;
            if (valid.contains(enemy)) continue;
            if (!data.state(caller, enemy).isAtWar()) continue;
            if (data.state(ally, enemy).isAtWar() || data.state(ally, enemy).isAllied()) continue;
            valid.add(enemy);
        }
        // Only one request per pair: if one is already pending, this call is dropped silently
        // after the filtering above.
        if (valid.isEmpty() || data.hasPendingRequest(caller, ally)) return;

        // The valid enemies are stored as a comma list of ids. joinWar re-checks each one at
        // accept time, since states may differ by then.
        data.putRequest(caller, ally, RequestType.JOIN_WAR, idList(valid));
        broadcast(server, Component.translatable("casusbelli.msg.join_war_asked", caller.loudName(), ally.loudName(), nameList(valid)).withStyle(ChatFormatting.GOLD));
        syncAll(server);
    }

    /** The ally honours the pact and joins the named wars. */
    private static void joinWar(MinecraftServer server, Faction ally, Faction caller, String enemyIds) {
        DiplomacyData data = DiplomacyData.get(server);
        List<Faction> entered = new ArrayList<>();
        for (Faction enemy : parseIdList(enemyIds)) {
            // Skip wars the ally already fights and factions it is allied to.
            if (enemy == ally || !enemy.enabled()) continue;
            if (data.state(ally, enemy).isAtWar() || data.state(ally, enemy).isAllied()) continue;
            data.setState(ally, enemy, DiplomaticState.GUERRA);
            entered.add(enemy);
        }
        if (!entered.isEmpty()) {
            playToAll(server, ModSound.WAR_DECLARE);
            broadcast(server, Component.translatable("casusbelli.msg.join_war_joined", ally.loudName(), caller.loudName(), nameList(entered)).withStyle(ChatFormatting.DARK_RED));
            Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.join_war", Archive.plain(ally.loudName()), Archive.plain(caller.loudName()), Archive.plain(nameList(entered)));
        }
        // The honoured bonus is granted even if no new war was entered, because every enemy may
        // already have been fought or left by then.
        adjustReputation(server, ally, CasusBelliConfig.allianceHonouredBonus());
        afterChange(server);
    }

    /** Turn a list of factions into a comma list of ids — what the stored call carries. */
    public static String idList(List<Faction> factions) {
        StringBuilder out = new StringBuilder();
        for (Faction faction : factions) {
            // A comma goes only between ids, so an empty list gives "" and parseIdList turns that
            // back into an empty list.
            if (out.length() > 0) out.append(',');
            out.append(faction.id());
        }
        return out.toString();
    }

    public static List<Faction> parseIdList(String ids) {
        List<Faction> out = new ArrayList<>();
        if (ids == null || ids.isBlank()) return out;
        for (String id : ids.split(",")) {
            Faction faction = Faction.parse(id.trim());
            // Blank input gives an empty list. Unknown ids are dropped, and duplicates are kept
            // once in first-seen order, so "a, b,a" gives [a, b].
            if (faction != null && !out.contains(faction)) out.add(faction);
        }
        return out;
    }

    public static Component nameList(List<Faction> factions) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < factions.size(); i++) {
            if (i > 0) out.append(Component.literal(", "));
            out.append(factions.get(i).loudName());
        }
        return out;
    }

    private static void declineJoinWar(MinecraftServer server, Faction ally, Faction caller) {
        broadcast(server, Component.translatable("casusbelli.msg.join_war_declined", ally.loudName(), caller.loudName()).withStyle(ChatFormatting.GRAY));
        syncAll(server);
    }

    /** The ally honours the pact and joins the war against the aggressor. */
    private static void honourCall(MinecraftServer server, Faction ally, Faction defender, String aggressorId) {
        Faction aggressor = Faction.parse(aggressorId);
        DiplomacyData data = DiplomacyData.get(server);
        if (aggressor != null && aggressor != ally && aggressor.enabled()
            && !data.state(ally, aggressor).isAtWar() && !data.state(ally, aggressor).isAllied()) {
            data.setState(ally, aggressor, DiplomaticState.GUERRA);
            playToAll(server, ModSound.WAR_DECLARE);
            broadcast(server, Component.translatable("casusbelli.msg.alliance_honoured", ally.loudName(), defender.loudName(), aggressor.loudName()).withStyle(ChatFormatting.DARK_RED));
            Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.alliance_honoured", Archive.plain(ally.loudName()), Archive.plain(defender.loudName()), Archive.plain(aggressor.loudName()));
        }
        // As in joinWar, the bonus applies even when the aggressor no longer qualifies. A null
        // aggressor from an unparsable id simply skips the war.
        adjustReputation(server, ally, CasusBelliConfig.allianceHonouredBonus());
        afterChange(server);
    }

    /** The ally refuses or ignores the call — the alliance ends and the reputation takes the hit. */
    private static void refuseCall(MinecraftServer server, Faction ally, Faction defender, boolean ignored) {
        // The formal alliance does not survive being refused in a crisis.
        DiplomacyData data = DiplomacyData.get(server);
        // The alliance is ended only if it still stands, but the penalty applies even when it had
        // already ended some other way.
        if (data.state(ally, defender).isAllied()) data.setState(ally, defender, DiplomaticState.PAZ);
        adjustReputation(server, ally, -CasusBelliConfig.allianceRefusedPenalty());
        broadcast(server, Component.translatable(ignored ? "casusbelli.msg.alliance_ignored" : "casusbelli.msg.alliance_refused", ally.loudName(), defender.loudName()).withStyle(ChatFormatting.RED));
        Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.alliance_refused", Archive.plain(ally.loudName()), Archive.plain(defender.loudName()));
        afterChange(server);
    }

    // ----------------------------------------------------------- Diplomacy --

    /** Convenience for callers that carry no free‑text terms. */
    public static void request(MinecraftServer server, Faction from, Faction target, RequestType type) {
        request(server, from, target, type, "");
    }

    /** Make a diplomatic offer to another faction: trade, alliance, ceasefire or peace. */
    public static void request(MinecraftServer server, Faction from, Faction target, RequestType type, String terms) {
        if (from == target) return;
        DiplomacyData data = DiplomacyData.get(server);
        DiplomaticState state = data.state(from, target);
        boolean allowed = switch (type) {
            case TRADE -> !state.isAtWar();
            case ALLIANCE -> state == DiplomaticState.PAZ && canAlly(server, from, target);
            case CEASEFIRE, PEACE_TREATY -> state.isAtWar();
            // These two types are only ever created by callToArms and callAllyToWar, so a request
            // built by hand is refused here.
            case CALL_TO_ARMS, JOIN_WAR -> false; // made by the system, never asked for
        };
        if (!allowed) {
            CasusBelliMod.LOGGER.debug("Ignoring {} request from {} to {}: wrong diplomatic state", type, from, target);
            return;
        }

        // A peace or a ceasefire between two powers that their own pacts have
        // dragged into a multi-front war does not close a front by itself — the
        // allies keep shelling. Escalate it to a treaty offered to the whole bloc.
        if (type == RequestType.PEACE_TREATY || type == RequestType.CEASEFIRE) {
            // For a peace treaty the bloc front includes imminent wars, and for a ceasefire it
            // includes only open ones, matching applyPeace.
            List<FactionPair> front = warFront(data, from, target, type == RequestType.PEACE_TREATY);
            if (front.size() > 1) {
                proposeTreaty(server, from, type, terms, front);
                return;
            }
            // A single front: a plain bilateral offer that records the front it closes.
            if (!data.hasPendingRequest(from, target)) {
                // The front is stored with the request so that acceptance closes exactly these
                // pairs, even if the blocs change in the meantime.
                data.putRequest(from, target, type, terms, DiplomacyData.writePairs(front));
                announceRequest(server, from, target, type, terms);
                return;
            }
            // Already one on the table for this pair — fall through to the
            // pending check below.
        }

        // A dialogue is between two powers — one offer on the table at a time.
        if (data.hasPendingRequest(from, target)) {
            CasusBelliMod.LOGGER.debug("Ignoring {} request: {} and {} already have one pending", type, from, target);
            return;
        }
        data.putRequest(from, target, type, terms);
        announceRequest(server, from, target, type, terms);
    }

    /** Tell everyone an offer was made, with its terms if there are any. */
    private static void announceRequest(MinecraftServer server, Faction from, Faction target, RequestType type, String terms) {
        broadcast(server, Component.translatable("casusbelli.msg.request_sent", from.loudName(), type.display(), target.loudName()).withStyle(ChatFormatting.YELLOW));
        if (terms != null && !terms.isBlank()) {
            broadcast(server, Component.translatable("casusbelli.msg.request_terms", Component.literal(terms).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY));
        }
        syncAll(server);
    }

    public static void acceptRequest(MinecraftServer server, Faction faction, Faction from) {
        DiplomacyData data = DiplomacyData.get(server);
        DiplomacyData.PendingRequest request = data.requestTo(faction, from);
        if (request == null) return;
        // The request is removed before it is acted on, so callbacks that re-enter, such as
        // afterChange and syncAll, never see it as still pending.
        data.takeRequest(faction, from);

        // A ceasefire or peace closes the front stored with the request. Requests
        // stored without one fall back to the current front between the two blocs.
        if (request.type() == RequestType.CEASEFIRE || request.type() == RequestType.PEACE_TREATY) {
            boolean ceasefire = request.type() == RequestType.CEASEFIRE;
            List<FactionPair> agreed = request.pairs();
            // Requests stored without a front are resolved against the blocs as they stand now.
            if (agreed.isEmpty()) agreed = warFront(data, faction, from, !ceasefire);
            // Here "from" is the proposer and is passed as side a, so announcements name the
            // proposer first.
            if (applyPeace(server, agreed, from, faction, ceasefire)) {
                announceDecision(server, faction, request.type(), true);
                rewardDeescalation(server, faction);
            } else {
                // The fight ended some other way while the request was open.
                // Nothing was signed, so nothing is rewarded.
                broadcast(server, Component.translatable("casusbelli.msg.treaty_moot").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            syncAll(server);
            return;
        }

        // Calls to arms and join-war calls announce their own outcome.
        if (request.type() != RequestType.CALL_TO_ARMS && request.type() != RequestType.JOIN_WAR) {
            announceDecision(server, faction, request.type(), true);
        }

        switch (request.type()) {
            case TRADE -> tradeAgreement(server, faction, from, request.terms());
            case ALLIANCE -> formAlliance(server, faction, from);
            case CALL_TO_ARMS -> honourCall(server, faction, from, request.terms());
            case JOIN_WAR -> joinWar(server, faction, from, request.terms());
            default -> {}
        }
        syncAll(server);
    }

    /** Reward a faction that agreed to end a fight, when the configured bonus is positive. */
    private static void rewardDeescalation(MinecraftServer server, Faction faction) {
        int bonus = CasusBelliConfig.deescalationBonus();
        if (bonus > 0) adjustReputation(server, faction, bonus);
    }

    public static void rejectRequest(MinecraftServer server, Faction faction, Faction from) {
        DiplomacyData data = DiplomacyData.get(server);
        DiplomacyData.PendingRequest request = data.requestTo(faction, from);
        if (request == null) return;
        data.takeRequest(faction, from);
        // Refusing a call to arms ends the alliance and costs reputation; declining
        // to join a war or refusing any other offer is only announced.
        if (request.type() == RequestType.CALL_TO_ARMS) {
            refuseCall(server, faction, from, false);
        } else if (request.type() == RequestType.JOIN_WAR) {
            declineJoinWar(server, faction, from);
        } else {
            announceDecision(server, faction, request.type(), false);
        }
        syncAll(server);
    }

    /** Lapsed offers come off the table; a lapsed call to arms counts as refused. */
    public static void checkRequestExpirations(MinecraftServer server) {
        // A multi-front treaty shares one deadline across every faction it was
        // offered to — lapse it whole, not as a dozen separate offers.
        for (DiplomacyData.Treaty treaty : DiplomacyData.get(server).expireTreaties(CasusBelliConfig.requestExpiryMillis())) {
            broadcast(server, Component.translatable("casusbelli.msg.treaty_lapsed_all", treaty.type().display(), nameList(treaty.outstanding())).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            syncAll(server);
        }

        List<DiplomacyData.Expired> expired = DiplomacyData.get(server).expireRequests(CasusBelliConfig.requestExpiryMillis());
        if (expired.isEmpty()) return;
        for (DiplomacyData.Expired entry : expired) {
            FactionPair pair = entry.pair();
            if (entry.request().type() == RequestType.CALL_TO_ARMS) {
                // The call came from the defender; the ally that let it lapse is
                // the other side of the pair.
                Faction ally = pair.opposite(entry.request().from());
                refuseCall(server, ally, entry.request().from(), true);
            } else {
                broadcast(server, Component.translatable("casusbelli.msg.request_expired", pair.low().coloredName(), pair.high().coloredName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        syncAll(server);
    }

    private static void announceDecision(MinecraftServer server, Faction faction, RequestType type, boolean accepted) {
        broadcast(server, Component.translatable(accepted ? "casusbelli.msg.request_accepted" : "casusbelli.msg.request_rejected", faction.loudName(), type.display()).withStyle(accepted ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /** The framed message, sound and title when a formal treaty is struck. */
    public static void announceTreaty(MinecraftServer server, String treatyTitle, String message) {
        Component rule = Component.literal("==============================").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD);
        Component out = Component.empty()
            .append(rule).append(Component.literal("\n"))
            .append(Component.literal(treatyTitle).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .append(Component.literal("\n"))
            .append(Component.translatable("casusbelli.msg.treaty.signed").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal("\n"))
            .append(Component.literal("\"" + message + "\"").withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC))
            .append(Component.literal("\n"))
            .append(rule);
        broadcast(server, out);
        playToAll(server, ModSound.TREATY);
        title(server, Component.literal(treatyTitle).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), Component.translatable("casusbelli.msg.treaty.subtitle").withStyle(ChatFormatting.YELLOW));
    }

    /** A framed faction broadcast in the faction's colour. */
    public static void announceFaction(MinecraftServer server, Faction faction, String message) {
        Component line = Component.literal("━".repeat(38)).withStyle(faction.color());
        Component header = Component.empty()
            .append(Component.literal(faction.prefix().trim()).withStyle(faction.color()))
            .append(Component.literal(faction.prefix().isBlank() ? "" : " "))
            .append(faction.loudName())
            .append(Component.translatable("casusbelli.msg.announce_says").withStyle(ChatFormatting.GRAY));
        Component body = Component.literal("  » ").withStyle(faction.color())
            .append(Component.literal(message).withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));

        Component out = Component.empty()
            .append(line).append(Component.literal("\n"))
            .append(Component.literal("  ")).append(header).append(Component.literal("\n"))
            .append(body).append(Component.literal("\n"))
            .append(line);
        broadcast(server, out);
        playToAll(server, ModSound.ANNOUNCE);
    }

    // ------------------------------------------------------------ Boss bar --

    public static void updateBossBar(MinecraftServer server) {
        DiplomacyData data = DiplomacyData.get(server);
        // The world-war check runs on every bar refresh, and afterChange triggers that refresh, so
        // any state change can be what raises the announcement.
        announceWorldWar(server, data);
        for (Faction faction : Faction.all()) {
            ServerBossEvent bar = barFor(faction);
            // Every bar is emptied first, so a player who changed faction, or a faction whose
            // state no longer qualifies, loses its bar. The loop goes over Faction.all(), not
            // active(), so disabled factions' bars are cleared too.
            bar.removeAllPlayers();
            DiplomaticState state = data.worstState(faction);
            // The player list is only scanned when the bar is shown.
            if (!faction.enabled() || !CasusBelliConfig.bossBarMode().shouldShow(state)) {
                continue;
            }
            bar.setName(barTitle(data, faction, state));
            bar.setColor(state.barColor());
            // The bar is a label, not a meter, so it is always full.
            bar.setProgress(1.0F);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (factionOf(player) == faction) bar.addPlayer(player);
            }
        }
    }

    public static void showBossBar(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // If the server is missing, the faction is null and the method returns early.
        Faction faction = server == null ? null : factionOf(player);
        if (faction == null) return;
        DiplomacyData data = DiplomacyData.get(server);
        DiplomaticState state = data.worstState(faction);
        if (!CasusBelliConfig.bossBarMode().shouldShow(state)) return;
        ServerBossEvent bar = barFor(faction);
        bar.setName(barTitle(data, faction, state));
        bar.setColor(state.barColor());
        bar.addPlayer(player);
    }

    /** The state's text followed by the factions in that state with this one, so players know WHO. */
    private static Component barTitle(DiplomacyData data, Faction faction, DiplomaticState state) {
        // During a world war every at-war bar shows the same world-war title instead of listing
        // enemies, because the list would name everyone.
        if (state.isAtWar() && isWorldWar(data)) {
            return Component.translatable("casusbelli.bossbar.world_war").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }
        List<Faction> enemies = new ArrayList<>();
        for (Faction other : faction.others()) {
            if (data.state(faction, other) == state) enemies.add(other);
        }
        if (enemies.isEmpty()) return state.barText();

        MutableComponent names = Component.empty();
        for (int i = 0; i < enemies.size(); i++) {
            if (i > 0) names.append(Component.literal(", "));
            names.append(enemies.get(i).coloredName());
        }
        return Component.empty().append(state.barText()).append(Component.literal(" - ")).append(names);
    }

    /** At least three powers, and every one of them at war with someone. */
    public static boolean isWorldWar(DiplomacyData data) {
        List<Faction> factions = Faction.all();
        if (factions.size() < 3) return false; // "world war" needs a world
        for (Faction faction : factions) {
            if (data.atWarWith(faction).isEmpty()) return false;
        }
        return true;
    }

    private static void announceWorldWar(MinecraftServer server, DiplomacyData data) {
        // Only meaningful with at least three powers — with two, a "world war"
        // would just be a war.
        if (Faction.all().size() < 3) return;
        boolean now = isWorldWar(data);
        // Edge-triggered on both transitions. The flag follows isWorldWar up and down, but only
        // the rise to true announces, so a world war that ends and begins again is announced
        // again. The flag is not persisted; init sets it from the save on each server start.
        if (now == worldWarAnnounced) return; // edge-triggered: say it once, on the way in
        worldWarAnnounced = now;
        if (!now) return;
        broadcast(server, Component.translatable("casusbelli.msg.world_war").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        Archive.record(server, Archive.Kind.WAR, "casusbelli.archive.world_war");
    }

    /**
     * Removing a bar detaches its players first, so clients don't keep a bar that is no longer
     * updated.
     */
    public static void forgetBar(Faction faction) {
        ServerBossEvent bar = BARS.remove(faction);
        if (bar != null) bar.removeAllPlayers();
    }

    private static ServerBossEvent barFor(Faction faction) {
        return BARS.computeIfAbsent(faction, f -> new ServerBossEvent(
            DiplomaticState.PAZ.barText(), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS));
    }

    // ---------------------------------------------------------- Reputation --

    public static void adjustReputation(MinecraftServer server, Faction faction, int delta) {
        DiplomacyData data = DiplomacyData.get(server);
        // The reputation is read before and after the change, so the discredited message fires
        // only when the change crosses its threshold.
        int before = data.reputation(faction);
        data.addReputation(faction, delta);
        ReputationSystem.announceIfDiscredited(server, faction, before, data.reputation(faction));
    }

    // --------------------------------------------------------------- Sync --

    private static void afterChange(MinecraftServer server) {
        updateBossBar(server);
        syncAll(server);
    }

    public static void syncAll(MinecraftServer server) {
        refreshDisplayNames(server);
        ModNetwork.syncAll(server);
    }

    public static void broadcast(MinecraftServer server, Component message) {
        forEachPlayer(server, player -> {
            player.sendSystemMessage(message);
            // Every chat line also plays the half-volume tick, which playTo may suppress while a
            // real sound is still within its quiet window.
            tick(player);
        });
    }

    /** The small tick every chat line comes with. */
    public static void tick(ServerPlayer player) {
        playTo(player, ModSound.MESSAGE_TICK, 0.5F);
    }

    /** Play a sound to one player at full scale of the configured volume. */
    public static void playTo(ServerPlayer player, ModSound sound) {
        playTo(player, sound, 1.0F);
    }

    /**
     * One voice at a time, per player. A non-chatter sound cannot be talked over
     * by the tick of an incoming chat line; otherwise the previous sound is
     * stopped and the new one plays.
     */
    public static void playTo(ServerPlayer player, ModSound sound, float scale) {
        SoundEvent event = sound.resolve();
        if (event == null) return;
        // The configured volume is scaled by the caller's factor, so a config volume of 0.8 with
        // the tick's scale of 0.5 plays at 0.4. A non-positive result skips the sound and leaves
        // LAST_SOUND unchanged.
        float volume = CasusBelliConfig.soundVolume() * scale;
        if (volume <= 0F) return;

        Playing last = LAST_SOUND.get(player.getUUID());
        long now = System.currentTimeMillis();

        if (last != null) {
            boolean lastWasReal = last.priority() != ModSound.Priority.CHATTER;
            // A chat tick never talks over a real sound still within its quiet window.
            if (sound.priority() == ModSound.Priority.CHATTER
                && lastWasReal && now - last.at() < last.priority().quietMillis()) {
                return;
            }
            // ...and of two real sounds this close, the newer one is dropped.
            if (lastWasReal
                && sound.priority() != ModSound.Priority.CHATTER
                && now - last.at() < SAME_TICK_MILLIS) {
                return;
            }
            // Stops the previously tracked sound on the RECORDS channel before the new one starts,
            // so only one voice plays at a time. It is reached only when neither guard above
            // returned, so a dropped sound never silences the one still playing.
            player.connection.send(new ClientboundStopSoundPacket(last.id(), SoundSource.RECORDS));
        }

        ResourceLocation current = sound.currentId();
        // A sound with no current id can't be stopped later, so the entry is cleared rather than
        // left pointing at an older sound that has already been stopped.
        if (current == null) LAST_SOUND.remove(player.getUUID());
        else LAST_SOUND.put(player.getUUID(), new Playing(current, sound.priority(), now));
        player.playNotifySound(event, SoundSource.RECORDS, volume, 1.0F);
    }

    /** Forget what a player was last played. */
    public static void forgetSounds(ServerPlayer player) {
        LAST_SOUND.remove(player.getUUID());
    }

    /** Force every online client to redraw display names and tab‑list colours. */
    public static void refreshDisplayNames(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.refreshDisplayName();
            player.refreshTabListName();
        }
    }

    static void playToAll(MinecraftServer server, ModSound sound) {
        forEachPlayer(server, player -> playTo(player, sound));
    }

    private static void title(MinecraftServer server, Component titleText, Component subtitleText) {
        forEachPlayer(server, player -> {
            // The fade in, stay and fade out times are in ticks: 10, 70 and 20, which is half a
            // second, 3.5 seconds and one second at 20 ticks per second.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitleText));
            // The subtitle is sent before the title, because the title packet is what makes the
            // client display the pair.
            player.connection.send(new ClientboundSetTitleTextPacket(titleText));
        });
    }

    private static void forEachPlayer(MinecraftServer server, Consumer<ServerPlayer> action) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            action.accept(player);
        }
    }
}
