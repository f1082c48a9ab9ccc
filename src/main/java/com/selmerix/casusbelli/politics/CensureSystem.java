package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.Archive;
import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.ModSound;
import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Autocracy and censure: an Empire's leader may proclaim an autocracy once it has
 * been earned, and members of an active party may table a no-confidence motion
 * against the ruling party. A carried motion returns the Empire to a Republic,
 * removes the ruling party and starts a new election.
 */
public final class CensureSystem {

	private CensureSystem() {
	}

	/**
	 * Whether at least {@code autocracyMinVotes} ballots were cast and
	 * {@code winnerVotes} make up at least {@code autocracyThresholdPercent} of them.
	 */
	public static boolean qualifiesForAutocracy(int winnerVotes, int totalVotes) {
		if (totalVotes < CasusBelliConfig.autocracyMinVotes()) {
			return false;
		}

		// The zero guard matters only when the configured minimum is 0 or less. Example: 7 of 10
		// votes gives 70, which qualifies against a threshold of 70. The share is rounded down, so
		// 69.6% does not reach 70.
		int share = totalVotes == 0 ? 0 : (int) Math.floor(100.0 * winnerVotes / totalVotes);
		return share >= CasusBelliConfig.autocracyThresholdPercent();
	}

	// ---------------------------------------------------------------------
	// Autocracy
	// ---------------------------------------------------------------------

	/**
	 * Commits the Empire to autocracy. There is no confirmation prompt.
	 *
	 * <p>In one move this: records the deed in the archive, flips the regime form,
	 * clears the current term, spends the {@code autocracyAvailable} privilege and
	 * takes the configured reputation cost from the Empire.
	 *
	 * @return {@code false} (printing the reason) if the sender is not in an Empire,
	 * is not its leader, the Empire is already autocratic, or autocracy is not
	 * currently earned
	 */
	public static boolean proclaimAutocracy(MinecraftServer server, ServerPlayer leader) {
		// Checks run in order, and the first failure is the one reported.
		Faction faction = DiplomacyManager.factionOf(leader);
		if (faction == null) {
			reply(leader, "casusbelli.party.error.no_empire");
			return false;
		}

		DiplomacyData data = DiplomacyData.get(server);
		if (!leader.getScoreboardName().equals(data.leader(faction))) {
			reply(leader, "casusbelli.autocracy.error.not_leader");
			return false;
		}

		Government government = data.government(faction);
		if (government.form() == Government.Form.AUTOCRACY) {
			reply(leader, "casusbelli.autocracy.error.already");
			return false;
		}

		if (!government.autocracyAvailable()) {
			leader.sendSystemMessage(Component.translatable("casusbelli.autocracy.error.not_earned",
					CasusBelliConfig.autocracyThresholdPercent(), CasusBelliConfig.autocracyMinVotes()).withStyle(ChatFormatting.RED));
			return false;
		}

		// The point of no return.
		Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.autocracy", Archive.plain(faction.loudName()));

		government.setForm(Government.Form.AUTOCRACY);
		// Clears the current term on entering autocracy.
		TermSystem.clearTerm(server, faction);
		// Spending the privilege makes a second proclamation need a fresh qualifying result.
		government.setAutocracyAvailable(false);
		// The configured cost is subtracted as a negative amount, so a positive config value
		// lowers reputation.
		data.addReputation(faction, -CasusBelliConfig.autocracyReputationCost());
		data.setDirty();

		DiplomacyManager.broadcast(server, Component.translatable("casusbelli.autocracy.proclaimed", faction.loudName(),
				Component.literal(leader.getScoreboardName())).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
		DiplomacyManager.broadcast(server, Component.translatable("casusbelli.autocracy.cost", CasusBelliConfig.autocracyReputationCost())
				.withStyle(ChatFormatting.GRAY));

		playToEmpire(server, faction, ModSound.CHANGE_LEADER);
		CasusBelliMod.LOGGER.info("{} proclaimed an autocracy in {}", leader.getScoreboardName(), faction.teamName());

		DiplomacyManager.syncAll(server);
		return true;
	}

	/**
	 * Ends an autocracy in {@code faction}, making it a Republic again and telling
	 * everyone. Does nothing if the Empire is not autocratic.
	 */
	public static void endAutocracy(MinecraftServer server, Faction faction) {
		DiplomacyData data = DiplomacyData.get(server);
		Government government = data.government(faction);
		// Only the form changes. The ruling party and the autocracy privilege are left as they
		// are.
		if (government.form() != Government.Form.AUTOCRACY) {
			return;
		}

		government.setForm(Government.Form.REPUBLIC);
		data.setDirty();

		DiplomacyManager.broadcast(server, Component.translatable("casusbelli.autocracy.ended", faction.loudName())
				.withStyle(ChatFormatting.YELLOW));
		DiplomacyManager.syncAll(server);
	}

	// ---------------------------------------------------------------------
	// Censure
	// ---------------------------------------------------------------------

	/**
	 * The percentage of counted votes needed to carry a censure motion under the
	 * given regime: the autocratic or the republican threshold from the config.
	 */
	public static int thresholdFor(Government.Form form) {
		return form == Government.Form.AUTOCRACY ? CasusBelliConfig.censureThresholdAutocracy()
				: CasusBelliConfig.censureThresholdRepublic();
	}

	/**
	 * @return whether {@code player} may table a censure motion against the Empire
	 * right now
	 */
	public static boolean canPropose(MinecraftServer server, ServerPlayer player) {
		return proposeError(server, player) == null;
	}

	/**
	 * The first reason {@code player} may not table a censure motion right now, or
	 * {@code null} if they may. Shared by {@link #canPropose} and {@link #propose} so
	 * the UI's enabled state and the command's refusal can never disagree.
	 */
	private static String proposeError(MinecraftServer server, ServerPlayer player) {
		// Check order sets which reason the player sees, and a running motion or election blocks a
		// new one before party membership is looked at.
		if (!CasusBelliConfig.politicsEnabled()) {
			return "casusbelli.election.error.disabled";
		}

		Faction faction = DiplomacyManager.factionOf(player);
		if (faction == null) {
			return "casusbelli.party.error.no_empire";
		}

		DiplomacyData data = DiplomacyData.get(server);
		if (data.censure(faction) != null) {
			return "casusbelli.censure.error.already_running";
		}

		if (data.election(faction) != null) {
			return "casusbelli.censure.error.election_running";
		}

		Government government = data.government(faction);
		// Party id 0 means no ruling party. close() sets it when a motion is carried.
		if (government.rulingParty() == 0) {
			return "casusbelli.censure.error.no_government";
		}

		// Only members of an active party may table a motion.
		Party party = data.partyOf(player.getUUID());
		if (party == null || !party.isActive()) {
			return "casusbelli.censure.error.needs_party";
		}

		// The reputation gate applies only to Republics. An autocracy can always be censured by an
		// eligible member.
		if (government.form() == Government.Form.REPUBLIC
				&& data.reputation(faction) >= CasusBelliConfig.censureReputationGate()) {
			return "casusbelli.censure.error.reputation_too_high";
		}

		return null;
	}

	/**
	 * Tables a censure motion against the Empire's current regime.
	 *
	 * @return {@code false} (printing the reason) if the sender may not propose, or
	 * proposing is switched off
	 */
	public static boolean propose(MinecraftServer server, ServerPlayer player) {
		String error = proposeError(server, player);
		if (error != null) {
			// This key takes arguments, so it cannot go through reply(), which sends a bare key.
			if (error.equals("casusbelli.censure.error.reputation_too_high")) {
				// This one shows the gate and the Empire's current reputation.
				Faction faction = DiplomacyManager.factionOf(player);
				player.sendSystemMessage(Component.translatable(error, CasusBelliConfig.censureReputationGate(),
						DiplomacyData.get(server).reputation(faction)).withStyle(ChatFormatting.RED));
			} else {
				reply(player, error);
			}

			return false;
		}

		// These lookups repeat the checks' own reads. proposeError has just shown that faction,
		// party and government are present.
		Faction faction = DiplomacyManager.factionOf(player);
		DiplomacyData data = DiplomacyData.get(server);
		Party party = data.partyOf(player.getUUID());
		Government government = data.government(faction);

		// The deadline is fixed now in wall-clock time, so it keeps running while the server is
		// offline.
		CensureMotion motion = new CensureMotion(System.currentTimeMillis() + CasusBelliConfig.censureDurationMillis(),
				party.id());
		data.setCensure(faction, motion);

		// The ruling id was checked to be non-zero, but the party record itself may be gone, so a
		// placeholder name is used.
		Party ruling = data.party(government.rulingParty());
		announce(server, faction, Component.translatable("casusbelli.censure.tabled", party.displayName(),
				ruling == null ? Component.translatable("casusbelli.parliament.no_government") : ruling.displayName(),
				thresholdFor(government.form())).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		announce(server, faction, Component.translatable("casusbelli.censure.closes_in", LawSystem.formatDuration(motion.secondsLeft()))
				.withStyle(ChatFormatting.GRAY));

		CasusBelliMod.LOGGER.info("Censure tabled in {} by '{}'", faction.teamName(), party.name());

		DiplomacyManager.syncAll(server);
		return true;
	}

	/**
	 * Casts the sender's ballot on the running censure motion — in favour of sacking
	 * the ruling party, or against. One ballot per member.
	 */
	public static void vote(MinecraftServer server, ServerPlayer player, boolean inFavour) {
		Faction faction = DiplomacyManager.factionOf(player);
		if (faction == null) {
			reply(player, "casusbelli.party.error.no_empire");
			return;
		}

		DiplomacyData data = DiplomacyData.get(server);
		CensureMotion censure = data.censure(faction);
		if (censure == null) {
			reply(player, "casusbelli.censure.error.none_running");
			return;
		}

		// An already-running motion accepts votes from any member of the Empire, party or not. The
		// deadline is not checked here, so ballots count until expireMotions closes the motion.
		if (!censure.vote(player.getUUID(), inFavour)) {
			reply(player, "casusbelli.censure.error.already_voted");
			return;
		}

		data.setDirty();
		player.sendSystemMessage(Component.translatable(inFavour ? "casusbelli.censure.voted_yes"
				: "casusbelli.censure.voted_no").withStyle(ChatFormatting.GREEN));
		DiplomacyManager.syncAll(server);
	}

	/**
	 * Closes every active Empire's motion whose deadline has passed.
	 */
	public static void expireMotions(MinecraftServer server) {
		DiplomacyData data = DiplomacyData.get(server);
		List<Faction> due = new ArrayList<>();
		// Due Empires are gathered first and closed afterwards, so close() and its side effects
		// never run inside the loop over Faction.active().
		for (Faction faction : Faction.active()) {
			CensureMotion motion = data.censure(faction);
			if (motion != null && motion.expired()) {
				due.add(faction);
			}
		}

		for (Faction faction : due) {
			close(server, faction);
		}
	}

	/**
	 * Closes the running censure motion in {@code faction}, tallies its votes against
	 * the threshold and, if carried, puts the ruling party out of power — leaving the
	 * Empire a Republic, then starting an election to seat a replacement.
	 */
	public static void close(MinecraftServer server, Faction faction) {
		DiplomacyData data = DiplomacyData.get(server);
		CensureMotion motion = data.censure(faction);
		if (motion == null) {
			return;
		}

		// The motion is cleared before anything else. This way a repeated close() or expiry pass
		// does nothing, and the election started below is not blocked by a running motion.
		data.setCensure(faction, null);

		Government government = data.government(faction);
		int threshold = thresholdFor(government.form());
		int percent = motion.yesPercent();
		// The totalVotes() check stops an empty motion, which reads 0%, from carrying under a
		// threshold of 0.
		boolean carried = motion.totalVotes() > 0 && percent >= threshold;

		announce(server, faction, Component.translatable("casusbelli.censure.result", motion.yes(), motion.no(), percent, threshold)
				.withStyle(ChatFormatting.YELLOW));

		if (!carried) {
			announce(server, faction, Component.translatable("casusbelli.censure.failed")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD));
			DiplomacyManager.syncAll(server);
			return;
		}

		// This is read before setForm below, which always makes the Empire a Republic.
		boolean wasAutocracy = government.form() == Government.Form.AUTOCRACY;
		Archive.record(server, Archive.Kind.POLITICS, wasAutocracy
				? "casusbelli.archive.autocracy_fell" : "casusbelli.archive.censure",
				Archive.plain(faction.loudName()), percent);

		government.setForm(Government.Form.REPUBLIC);
		// Setting the ruling party to 0 leaves the Empire with no government until the election
		// below seats one. While it is 0, proposeError refuses new motions.
		government.setRulingParty(0);
		government.setAutocracyAvailable(false);
		data.setDirty();

		announce(server, faction, Component.translatable(wasAutocracy ? "casusbelli.censure.autocracy_fell"
				: "casusbelli.censure.carried").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
		playToEmpire(server, faction, ModSound.CHANGE_LEADER);
		CasusBelliMod.LOGGER.info("Censure carried in {} ({}% of {} votes)", faction.teamName(), percent, motion.totalVotes());

		// Start an election to seat a new government.
		if (!ElectionSystem.startElection(server, faction, null)) {
			announce(server, faction, Component.translatable("casusbelli.censure.no_election")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		}

		DiplomacyManager.syncAll(server);
	}

	// ---------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------

	/**
	 * Sends {@code message} to every online player of {@code faction}.
	 */
	private static void announce(MinecraftServer server, Faction faction, Component message) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Factions are compared by identity.
			if (DiplomacyManager.factionOf(player) == faction) {
				player.sendSystemMessage(message);
				// Each recipient is ticked right after the message.
				DiplomacyManager.tick(player);
			}
		}
	}

	/**
	 * Plays {@code sound} once to each online member of {@code faction}.
	 */
	private static void playToEmpire(MinecraftServer server, Faction faction, ModSound sound) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (DiplomacyManager.factionOf(player) == faction) {
				DiplomacyManager.playTo(player, sound);
			}
		}
	}

	/**
	 * Sends one localized refusal line to {@code player}.
	 */
	private static void reply(ServerPlayer player, String key) {
		player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
	}

}
