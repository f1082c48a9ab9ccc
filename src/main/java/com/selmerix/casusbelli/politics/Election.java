package com.selmerix.casusbelli.politics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * An open general election within one Empire: every player casts one vote for a
 * party until the deadline, and the parties' shares can be turned into seats by
 * the Largest Remainder method ({@link #allocateSeats}).
 */
public final class Election {

	/**
	 * Real-world millisecond deadline the ballot closes at.
	 */
	private long deadline;
	/**
	 * partyId to vote count.
	 */
	private final Map<Integer, Integer> votes = new HashMap<>();
	/**
	 * Players who have already cast their ballot.
	 */
	private final Set<UUID> voters = new HashSet<>();

	public Election(long deadline) {
		this.deadline = deadline;
	}

	public long deadline() {
		return this.deadline;
	}

	public int secondsLeft() {
		long left = this.deadline - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
	}

	/**
	 * Whether the ballot has run its course and is due to be counted.
	 */
	public boolean expired() {
		return System.currentTimeMillis() >= this.deadline;
	}

	public boolean hasVoted(UUID player) {
		return this.voters.contains(player);
	}

	/**
	 * Casts {@code player}'s ballot for {@code partyId}. One ballot per player.
	 *
	 * @return {@code true} if the vote was counted, {@code false} if they had already
	 * voted (the ballot was not changed)
	 */
	public boolean vote(UUID player, int partyId) {
		// Adding the voter first means a second ballot never changes the tally. The first choice
		// stands.
		if (!this.voters.add(player)) {
			return false;
		}

		this.votes.merge(partyId, 1, Integer::sum);
		return true;
	}

	/**
	 * The raw tally: party id to vote count.
	 */
	public Map<Integer, Integer> votes() {
		// This is the live map, not a copy, so callers that change it change the tally.
		return this.votes;
	}

	public int totalVotes() {
		return this.votes.values().stream().mapToInt(Integer::intValue).sum();
	}

	public int votesFor(int partyId) {
		return this.votes.getOrDefault(partyId, 0);
	}

	/**
	 * Distributes {@code totalSeats} seats across the vote tally by the Largest
	 * Remainder method: each party takes the floor of its quota, and the seats left
	 * over go to the parties with the largest fractional remainders. Ties are broken
	 * by raw votes, then by party id, so the result is deterministic.
	 *
	 * @return party id to seats won, most seats first; parties without votes are left
	 * out
	 */
	public static Map<Integer, Integer> allocateSeats(Map<Integer, Integer> votes, int totalSeats) {
		// The total includes every entry, even non-positive ones that are skipped below.
		int total = votes.values().stream().mapToInt(Integer::intValue).sum();
		Map<Integer, Integer> seats = new LinkedHashMap<>();
		if (total <= 0 || totalSeats <= 0) {
			return seats;
		}

		// A whole share is the floor of the quota. The remainder is the fraction left over, in [0,
		// 1).
		record Share(int partyId, int votes, int whole, double remainder) {
		}

		List<Share> shares = new ArrayList<>();
		int allocated = 0;
		for (Map.Entry<Integer, Integer> entry : votes.entrySet()) {
			if (entry.getValue() <= 0) {
				continue;
			}

			// Example with 4 seats and votes 5/3/2: the quotas are 2.0, 1.2 and 0.8, the whole
			// shares are 2, 1 and 0, and 3 seats are allocated this way.
			double quota = (double) totalSeats * entry.getValue() / total;
			int whole = (int) Math.floor(quota);
			shares.add(new Share(entry.getKey(), entry.getValue(), whole, quota - whole));
			allocated += whole;
		}

		// Largest remainder first. Ties go to more votes, then to the lower party id.
		shares.sort((a, b) -> {
			int byRemainder = Double.compare(b.remainder(), a.remainder());
			if (byRemainder != 0) {
				return byRemainder;
			}

			int byVotes = Integer.compare(b.votes(), a.votes());
			return byVotes != 0 ? byVotes : Integer.compare(a.partyId(), b.partyId());
		});

		Map<Integer, Integer> extra = new HashMap<>();
		int leftover = totalSeats - allocated;
		// Here leftover is 1, and it goes to the 0.8 remainder, so the result is 2/1/1. The modulo
		// keeps the index in range if leftover exceeds the number of parties.
		for (int i = 0; i < leftover && !shares.isEmpty(); i++) {
			Share share = shares.get(i % shares.size());
			extra.merge(share.partyId(), 1, Integer::sum);
		}

		// Sorted again for the returned map's order: most seats first, with the same tie-breaks.
		shares.sort((a, b) -> {
			int bySeats = Integer.compare(b.whole() + extra.getOrDefault(b.partyId(), 0), a.whole() + extra.getOrDefault(a.partyId(), 0));
			if (bySeats != 0) {
				return bySeats;
			}

			int byVotes = Integer.compare(b.votes(), a.votes());
			return byVotes != 0 ? byVotes : Integer.compare(a.partyId(), b.partyId());
		});

		for (Share share : shares) {
			seats.put(share.partyId(), share.whole() + extra.getOrDefault(share.partyId(), 0));
		}

		return seats;
	}

	/**
	 * Writes the ballot to NBT.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("Deadline", this.deadline);

		ListTag votes = new ListTag();
		for (Map.Entry<Integer, Integer> entry : this.votes.entrySet()) {
			CompoundTag vote = new CompoundTag();
			vote.putInt("Party", entry.getKey());
			vote.putInt("Count", entry.getValue());
			votes.add(vote);
		}
		tag.put("Votes", votes);

		ListTag voters = new ListTag();
		for (UUID voter : this.voters) {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("Id", voter);
			voters.add(entry);
		}
		tag.put("Voters", voters);
		return tag;
	}

	/**
	 * Restores a ballot previously written by {@link #save()}.
	 */
	public static Election load(CompoundTag tag) {
		Election election = new Election(tag.getLong("Deadline"));

		ListTag votes = tag.getList("Votes", Tag.TAG_COMPOUND);
		for (int i = 0; i < votes.size(); i++) {
			CompoundTag vote = votes.getCompound(i);
			// A party appearing twice keeps its last count, because put replaces the earlier
			// value.
			election.votes.put(vote.getInt("Party"), vote.getInt("Count"));
		}

		ListTag voters = tag.getList("Voters", Tag.TAG_COMPOUND);
		for (int i = 0; i < voters.size(); i++) {
			CompoundTag entry = voters.getCompound(i);
			if (entry.hasUUID("Id")) {
				election.voters.add(entry.getUUID("Id"));
			}
		}
		return election;
	}

}
