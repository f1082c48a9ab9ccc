package com.selmerix.casusbelli.politics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * The standing government of one empire: the form it takes, who leads, and what the last election decided.
 */
public final class Government {

    /**
     * Names are persisted with name() and read back with byName, so renaming a constant would
     * change what saved governments load as.
     */
    public enum Form {
        REPUBLIC,
        AUTOCRACY;

        public Component display() {
            return Component.translatable("casusbelli.government." + name().toLowerCase(Locale.ROOT));
        }

        public static Form byName(String name) {
            for (Form form : values()) {
                if (form.name().equalsIgnoreCase(name)) {
                    return form;
                }
            }
            // An unknown or blank stored name loads as a republic rather than failing the load.
            return REPUBLIC;
        }
    }

    private Form form = Form.REPUBLIC;

    /** The party that won the last election, or 0 when there is none. */
    private int rulingParty;
    /**
     * LinkedHashMap keeps seat order as allocated, which is the order save writes and load
     * restores.
     */
    private Map<Integer, Integer> seats = new LinkedHashMap<>();
    private int lastTotalVotes;

    /** Whether the leader of this empire is currently offered an autocracy after a crushing election win. */
    private boolean autocracyAvailable;

    /** The day this government's term ends. */
    private long termEndsAtDay;

    public Form form() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public int rulingParty() {
        return rulingParty;
    }

    public void setRulingParty(int rulingParty) {
        this.rulingParty = rulingParty;
    }

    public Map<Integer, Integer> seats() {
        return seats;
    }

    public int seatsFor(int partyId) {
        return seats.getOrDefault(partyId, 0);
    }

    public int lastTotalVotes() {
        return lastTotalVotes;
    }

    public void setResult(Map<Integer, Integer> seats, int totalVotes) {
        // The incoming map is copied, so later changes to the caller's map do not move the
        // recorded seats.
        this.seats = new LinkedHashMap<>(seats);
        this.lastTotalVotes = totalVotes;
    }

    public long termEndsAtDay() {
        return termEndsAtDay;
    }

    public void setTermEndsAtDay(long day) {
        this.termEndsAtDay = day;
    }

    public boolean autocracyAvailable() {
        return autocracyAvailable;
    }

    public void setAutocracyAvailable(boolean available) {
        this.autocracyAvailable = available;
    }

    /** Forget a party that no longer stands, so the seat tally and the ruling party do not point at a ghost. */
    public void forget(int partyId) {
        seats.remove(partyId);
        if (rulingParty == partyId) {
            rulingParty = 0;
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Form", form.name());
        tag.putInt("RulingParty", rulingParty);
        tag.putInt("LastTotalVotes", lastTotalVotes);
        tag.putBoolean("AutocracyAvailable", autocracyAvailable);
        tag.putLong("TermEndsAtDay", termEndsAtDay);
        ListTag seatList = new ListTag();
        for (Map.Entry<Integer, Integer> entry : seats.entrySet()) {
            CompoundTag seat = new CompoundTag();
            seat.putInt("Party", entry.getKey());
            seat.putInt("Seats", entry.getValue());
            seatList.add(seat);
        }
        tag.put("Seats", seatList);
        return tag;
    }

    public static Government load(CompoundTag tag) {
        Government government = new Government();
        government.form = Form.byName(tag.getString("Form"));
        government.rulingParty = tag.getInt("RulingParty");
        government.lastTotalVotes = tag.getInt("LastTotalVotes");
        government.autocracyAvailable = tag.getBoolean("AutocracyAvailable");
        government.termEndsAtDay = tag.getLong("TermEndsAtDay");
        // Entries of any type other than compound are skipped by getList.
        ListTag seatList = tag.getList("Seats", Tag.TAG_COMPOUND);
        for (int i = 0; i < seatList.size(); i++) {
            CompoundTag seat = seatList.getCompound(i);
            // A duplicated party id in saved data keeps the last seat count read.
            government.seats.put(seat.getInt("Party"), seat.getInt("Seats"));
        }
        return government;
    }
}
