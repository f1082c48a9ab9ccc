package com.selmerix.casusbelli.politics;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A no-confidence vote against an Empire's ruling party. It is tabled by a party,
 * runs until its deadline and counts one ballot per player, in favour or against.
 */
public final class CensureMotion {

	/**
	 * Real-world millisecond deadline the motion closes at on its own.
	 */
	private final long deadline;
	/**
	 * id of the party that tabled the motion.
	 */
	private final int proposedBy;

	private int yes;
	private int no;
	/**
	 * Players who have already cast their ballot.
	 */
	private final Set<UUID> voters = new HashSet<>();

	/**
	 * deadline is an absolute wall-clock time in milliseconds; the caller adds the duration.
	 */
	public CensureMotion(long deadline, int proposedBy) {
		this.deadline = deadline;
		this.proposedBy = proposedBy;
	}

	public long deadline() {
		return this.deadline;
	}

	public int proposedBy() {
		return this.proposedBy;
	}

	public int yes() {
		return this.yes;
	}

	public int no() {
		return this.no;
	}

	public int totalVotes() {
		return this.yes + this.no;
	}

	/**
	 * Percentage of cast votes in favour of sacking the ruling party (0..100).
	 */
	public int yesPercent() {
		int total = totalVotes();
		// A motion with no ballots reads 0%, which avoids dividing by zero. Otherwise the share is
		// rounded half up, so 2 yes of 3 gives 66.67, shown as 67.
		return total == 0 ? 0 : (int) Math.round(100.0 * this.yes / total);
	}

	public int secondsLeft() {
		long left = this.deadline - System.currentTimeMillis();
		// Rounds up, so 1500 ms left shows as 2 seconds. The value only reaches 0 once the
		// deadline has passed, which matches expired().
		return left <= 0 ? 0 : (int) Math.ceil(left / 1000.0);
	}

	/**
	 * Whether the motion has run its course and is due to be closed.
	 */
	public boolean expired() {
		// Inclusive, so the motion is due in the very millisecond its deadline is reached.
		return System.currentTimeMillis() >= this.deadline;
	}

	public boolean hasVoted(UUID player) {
		return this.voters.contains(player);
	}

	/**
	 * Casts {@code player}'s ballot — in favour of sacking, or against. One ballot
	 * per player.
	 *
	 * @return {@code true} if the vote was counted, {@code false} if they had
	 * already voted
	 */
	public boolean vote(UUID player, boolean inFavour) {
		// Record the voter first: a repeat ballot fails here before either counter moves, so yes +
		// no always equals the number of distinct voters added through this method.
		if (!this.voters.add(player)) {
			return false;
		}

		if (inFavour) {
			this.yes++;
		} else {
			this.no++;
		}
		return true;
	}

	/**
	 * Writes the motion to NBT.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("Deadline", this.deadline);
		tag.putInt("ProposedBy", this.proposedBy);
		tag.putInt("Yes", this.yes);
		tag.putInt("No", this.no);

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
	 * Restores a motion previously written by {@link #save()}.
	 */
	public static CensureMotion load(CompoundTag tag) {
		CensureMotion motion = new CensureMotion(tag.getLong("Deadline"), tag.getInt("ProposedBy"));
		// The counts are restored as saved, not recomputed from the voter list.
		motion.yes = tag.getInt("Yes");
		motion.no = tag.getInt("No");

		// Entries of any type other than compound are not returned, and entries
		// without an Id are skipped below.
		ListTag voters = tag.getList("Voters", Tag.TAG_COMPOUND);
		for (int i = 0; i < voters.size(); i++) {
			CompoundTag entry = voters.getCompound(i);
			if (entry.hasUUID("Id")) {
				motion.voters.add(entry.getUUID("Id"));
			}
		}
		return motion;
	}

}
