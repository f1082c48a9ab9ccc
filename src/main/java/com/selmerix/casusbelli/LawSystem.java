package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Law lifecycle: propose → community vote → close.
 *
 * <p>The number of votes that decides a law scales with the proposing faction's
 * reputation - see {@link ReputationSystem}.
 */
public final class LawSystem {
    private LawSystem() {}

    /** Longest law title kept; longer titles are cut to this many characters. */
    public static final int MAX_TITLE_LENGTH = 64;

    /** The law description cap, see {@link #MAX_TITLE_LENGTH}. */
    public static final int MAX_DESCRIPTION_LENGTH = 256;

    /**
     * Puts a new law to a community vote.
     */
    public static Law proposeLaw(
            MinecraftServer server,
            ServerPlayer actor,
            Faction faction,
            String requestedTitle,
            String requestedDescription
    ) {
        DiplomacyData data = DiplomacyData.get(server);
        // With the one-vote-at-a-time setting on, a second proposal is refused while any law is
        // still open, so at most one vote runs at once.
        if (CasusBelliConfig.oneVoteAtATime() && data.hasLawInVoting()) {
            reply(actor, Component.translatable("casusbelli.law.already_voting")
                    .withStyle(ChatFormatting.RED));
            return null;
        }

        // Truncating trims first, so a title of only spaces becomes blank here and is refused
        // below; a null title or description also ends up blank.
        String title = truncate(requestedTitle, MAX_TITLE_LENGTH);
        String body = truncate(requestedDescription, MAX_DESCRIPTION_LENGTH);
        if (title.isBlank() || body.isBlank()) {
            reply(actor, Component.translatable("casusbelli.law.needs_title_and_description")
                    .withStyle(ChatFormatting.RED));
            return null;
        }

        // The id is taken only after both checks pass, so a refused proposal never uses up an id.
        Law law = new Law(data.newLawId(), faction, title, body);
        long voteDurationMillis = CasusBelliConfig.voteDurationMillis();
        // A duration of zero or less leaves the deadline at 0, which means the vote never expires
        // and the closes-in line is left out of the broadcast.
        if (voteDurationMillis > 0L) law.setDeadline(System.currentTimeMillis() + voteDurationMillis);
        data.addLaw(law);

        DiplomacyManager.broadcast(
                server,
                Component.empty()
                        .append(Component.translatable("casusbelli.law.proposed", faction.loudName())
                                .withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("\n"))
                        .append(Component.literal(
                                        "[" + law.id() + "] " + law.title()
                                ).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                        .append(Component.literal("\n"))
                        .append(Component.literal(law.description())
                                .withStyle(ChatFormatting.GOLD))
                        .append(Component.literal("\n"))
                        .append(Component.translatable("casusbelli.law.vote_hint",
                                                law.id(), law.id()).withStyle(ChatFormatting.GREEN))
                        .append(Component.literal("\n"))
                        .append(ReputationSystem.votesNeededText(server, faction).copy()
                                .withStyle(ChatFormatting.GRAY))
                        .append(voteDurationMillis > 0L
                                ? Component.literal("\n").append(Component.translatable("casusbelli.law.closes_in",
                                        formatDuration(law.secondsLeft())).withStyle(ChatFormatting.GRAY))
                                : Component.empty())
        );
        DiplomacyManager.playToAll(server, ModSound.ANNOUNCE);
        DiplomacyManager.syncAll(server);
        return law;
    }

    /** Casts a player's one vote on a law, then checks whether the result is now decided. */
    public static void voteLaw(MinecraftServer server, ServerPlayer player, int lawId, boolean approve) {
        DiplomacyData data = DiplomacyData.get(server);
        // Unknown ids and closed laws are both refused before the vote is recorded, so neither one
        // ever uses up a player's vote.
        Law law = data.law(lawId);
        if (law == null) {
            player.sendSystemMessage(Component.translatable("casusbelli.law.not_found", lawId)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!law.isActive()) {
            player.sendSystemMessage(Component.translatable("casusbelli.law.closed", lawId)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        UUID playerId = player.getUUID();
        if (data.hasVoted(playerId, lawId)) {
            player.sendSystemMessage(Component.translatable("casusbelli.law.already_voted")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The voter is recorded in the data and the tally is raised together, so the already-voted
        // check and the counts stay in step.
        data.recordVote(playerId, lawId);
        law.addVote(approve);
        data.setDirty();
        player.sendSystemMessage(Component.translatable("casusbelli.law.vote_registered", law.id())
                .withStyle(ChatFormatting.GREEN));

        // The first side to reach the threshold decides.
        int votesNeeded = ReputationSystem.votesToDecide(server, law.faction());
        // Yes is checked first, but a single vote raises only one side, so both sides can't reach
        // the threshold on the same vote unless the threshold has dropped.
        if (law.votesYes() >= votesNeeded) {
            endVote(server, lawId, true);
        } else if (law.votesNo() >= votesNeeded) {
            endVote(server, lawId, false);
        } else {
            // endVote already syncs, so this sync is needed only when the vote stays open.
            DiplomacyManager.syncAll(server);
        }
    }

    /**
     * Registers the outcome of a law and closes its votes.
     * Convenience overload for decisions without a timeout (the player voted to decide).
     *
     * @param server  The minecraft server instance.
     * @param lawId   The id of the law whose votes are closing.
     * @param approved {@code true} if the law passed, {@code false} if it was rejected.
     */
    public static void endVote(MinecraftServer server, int lawId, boolean approved) {
        endVote(server, lawId, approved, false);
    }

    /**
     * Registers the outcome of a law and closes its votes.
     * The proposing faction receives the configured reputation bonus when the law is approved by vote.
     *
     * @param server   The minecraft server instance.
     * @param lawId    The id of the law whose votes are closing.
     * @param approved {@code true} if the law passed, {@code false} if it was rejected.
     * @param timedOut {@code true} when no one reached a decisive vote count in time.
     */
    public static void endVote(MinecraftServer server, int lawId, boolean approved, boolean timedOut) {
        DiplomacyData data = DiplomacyData.get(server);
        Law law = data.law(lawId);
        // Returning when the law is already closed lets a vote that decides it and an expiry on
        // the same law both call this, while the outcome is applied only once.
        if (law == null || !law.isActive()) return;

        // The law is closed before the bonus, archive and broadcast, so any re-entry through those
        // calls hits the guard above.
        law.close(approved);
        data.setDirty();
        // The reputation bonus goes only to a law passed by reaching the threshold; a law that
        // passes on a majority when time runs out earns no bonus.
        if (approved && !timedOut) {
            DiplomacyManager.adjustReputation(server, law.faction(),
                    CasusBelliConfig.lawApprovedBonus());
        }
        Archive.record(server, Archive.Kind.LAW,
                approved ? "casusbelli.archive.law_approved"
                        : "casusbelli.archive.law_rejected",
                law.id(), law.title(), law.votesYes(), law.votesNo());

        ChatFormatting tone = approved ? ChatFormatting.GREEN : ChatFormatting.RED;
        ModSound sound = approved ? ModSound.LAW_APPROVED : ModSound.LAW_REJECTED;
        DiplomacyManager.broadcast(
                server,
                Component.empty()
                        .append(Component.translatable(timedOut
                                        ? "casusbelli.law.vote_timed_out"
                                        : "casusbelli.law.vote_ended")
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                        .append(Component.literal("\n"))
                        .append(Component.literal("[" + law.id() + "] " + law.title())
                                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                        .append(Component.literal("\n"))
                        .append(Component.translatable(approved
                                                ? "casusbelli.law.approved"
                                                : "casusbelli.law.rejected",
                                        law.id())
                                .withStyle(tone, ChatFormatting.BOLD))
        );
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            DiplomacyManager.playTo(player, sound);
        }
        DiplomacyManager.syncAll(server);
    }

    /**
     * Closes every vote whose deadline has passed, decided by simple majority, via
     * {@link #endVote(MinecraftServer, int, boolean, boolean)}.
     */
    public static void expireVotes(MinecraftServer server) {
        DiplomacyData data = DiplomacyData.get(server);
        // Ids are gathered first and closed in a second loop, so the law map is never changed
        // while it is being walked over.
        List<Integer> due = new ArrayList<>();
        for (Law law : data.laws().values()) {
            if (law.isExpired()) due.add(law.id());
        }
        for (int id : due) {
            Law law = data.law(id);
            // When time runs out a tie, including 0 to 0, counts as rejected, because approval
            // needs strictly more yes than no votes.
            endVote(server, id, law.votesYes() > law.votesNo(), true);
        }
    }

    /** Shows where a law stands: its votes, the bar it has to clear, and whether it is open. */
    public static void checkLawStatus(MinecraftServer server, ServerPlayer player, int lawId) {
        DiplomacyData data = DiplomacyData.get(server);
        Law law = data.law(lawId);
        if (law == null) {
            player.sendSystemMessage(Component.translatable("casusbelli.law.not_found", lawId)
                    .withStyle(ChatFormatting.RED));
            return;
        }

        player.sendSystemMessage(
                Component.empty()
                        .append(Component.literal("[" + law.id() + "] " + law.title())
                                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                        .append(Component.literal("\n"))
                        .append(Component.translatable("casusbelli.law.status.faction", law.faction().coloredName()))
                        .append(Component.literal("\n"))
                        .append(Component.translatable("casusbelli.law.status.votes",
                                Component.literal(String.valueOf(law.votesYes())).withStyle(ChatFormatting.GREEN),
                                Component.literal(String.valueOf(law.votesNo())).withStyle(ChatFormatting.RED)))
                        .append(Component.literal("\n"))
                        .append(ReputationSystem.votesNeededText(server, law.faction()).copy()
                                .withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\n"))
                        .append(Component.literal(law.description()).withStyle(ChatFormatting.GOLD))
                        .append(Component.literal("\n"))
                        .append(Component.translatable(law.isActive()
                                        ? "casusbelli.law.status.open"
                                        : law.wasApproved()
                                        ? "casusbelli.law.status.approved"
                                        : "casusbelli.law.status.rejected")
                                .withStyle(ChatFormatting.YELLOW))
                        .append(law.isActive() && law.deadlineMillis() > 0L
                                ? Component.literal("\n").append(Component.translatable("casusbelli.law.closes_in",
                                formatDuration(law.secondsLeft())).withStyle(ChatFormatting.GRAY))
                                : Component.empty())
        );
        DiplomacyManager.playTo(player, ModSound.LAW_DETAILS);
    }

    /**
     * The actor may be null, so the refusal replies in proposeLaw are skipped when no player is
     * given.
     */
    private static void reply(ServerPlayer player, Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        }
    }

    /** Compact "1m 30s" / "1m" / "45s" duration text, for the remaining vote time. */
    public static String formatDuration(int totalSeconds) {
        if (totalSeconds <= 0) return "0s";
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes == 0) return seconds + "s";
        return seconds == 0 ? minutes + "m" : minutes + "m " + seconds + "s";
    }

    /**
     * Null becomes "". Trimming happens before the cut, so leading spaces don't use up the length
     * limit.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    /** A proposed law and its vote tally. */
    public static final class Law {
        private final int id;
        private final Faction faction;
        private final String title;
        private final String description;
        private int votesYes;
        private int votesNo;
        private boolean active = true;
        private boolean approved;
        // Zero means "never expires".
        private long deadlineMillis;

        public Law(int id, Faction faction, String title, String description) {
            this.id = id;
            this.faction = faction;
            this.title = title;
            this.description = description;
        }

        public int id() {
            return id;
        }

        public Faction faction() {
            return faction;
        }

        public String title() {
            return title;
        }

        public String description() {
            return description;
        }

        public int votesYes() {
            return votesYes;
        }

        public int votesNo() {
            return votesNo;
        }

        public boolean isActive() {
            return active;
        }

        /** An ended law that carried the vote. */
        public boolean wasApproved() {
            // The outcome is stored at close, because the threshold that decided it moves with
            // reputation and need not match the final counts.
            return !active && approved;
        }

        /** Epoch-millis deadline, or {@code 0L} when it never expires. */
        public long deadlineMillis() {
            return deadlineMillis;
        }

        void setDeadline(long epochMillis) {
            this.deadlineMillis = epochMillis;
        }

        /** The time left to vote, rounded up while time remains, {@code 0} otherwise. */
        public int secondsLeft() {
            if (!active || deadlineMillis <= 0L) return 0;
            long millisLeft = deadlineMillis - System.currentTimeMillis();
            return millisLeft <= 0L ? 0 : (int) Math.ceil(millisLeft / 1000.0D);
        }

        /**
         * A law with a deadline of 0 or less never expires, and a closed law never counts as
         * expired.
         */
        boolean isExpired() {
            return active && deadlineMillis > 0L && System.currentTimeMillis() >= deadlineMillis;
        }

        void addVote(boolean yes) {
            if (yes) votesYes++;
            else votesNo++;
        }

        void close(boolean approved) {
            active = false;
            this.approved = approved;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putString("Faction", faction.id());
            tag.putString("Title", title);
            tag.putString("Description", description);
            tag.putInt("VotesYes", votesYes);
            tag.putInt("VotesNo", votesNo);
            tag.putBoolean("Active", active);
            tag.putBoolean("Approved", approved);
            tag.putLong("Deadline", deadlineMillis);
            return tag;
        }

        /**
         * A tag without an Id gives null, and the caller has to skip it.
         */
        static Law load(CompoundTag tag) {
            if (!tag.contains("Id")) {
                return null;
            }

            Law law = new Law(
                    tag.getInt("Id"),
                    Faction.parseOrFirst(tag.getString("Faction")),
                    tag.getString("Title"),
                    tag.getString("Description")
            );
            law.votesYes = tag.getInt("VotesYes");
            law.votesNo = tag.getInt("VotesNo");
            law.active = tag.getBoolean("Active");
            // Saves from before the outcome was stored fall back to the counts.
            law.approved = tag.contains("Approved") ? tag.getBoolean("Approved") : law.votesYes > law.votesNo;
            // An absent key reads back as 0, meaning the vote never expires.
            law.deadlineMillis = tag.getLong("Deadline");
            return law;
        }
    }
}
