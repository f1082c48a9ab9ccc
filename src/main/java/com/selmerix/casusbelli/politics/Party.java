package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.Faction;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * A political party within one empire: its name, {@link #tag}, colour, position on the political spectrum
 * and members.
 *
 * <p>A party starts out {@link State#FORMING} and stands in elections once it is {@link State#ACTIVE}.
 * Persisted through {@link #save()} / {@link #load(CompoundTag)}.
 */
public final class Party {
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_TAG_LENGTH = 4;

    public static final int SPECTRUM_MIN = -100;
    public static final int SPECTRUM_MAX = 100;

    private final int id;
    private final Faction faction;
    private String name;
    private String tag;
    private ChatFormatting color;
    private int spectrum;

    /** Kept in join order, so leadership passes to the longest-standing member. */
    private final LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
    private UUID leader;

    /** A party is born {@link State#FORMING} and becomes {@link State#ACTIVE} through {@link #activate()}. */
    public enum State {
        FORMING, ACTIVE
    }

    private State state = State.FORMING;
    /** Epoch millis the forming window ends, or 0 once the party is active. */
    private long formingDeadline;

    public Party(int id, Faction faction, String name, String tag, ChatFormatting color, int spectrum) {
        this.id = id;
        this.faction = faction;
        this.name = name;
        // The tag is normalised against the name given here; a later setName does not re-derive
        // the tag.
        this.tag = normaliseTag(tag, name);
        this.color = color;
        // Out-of-range values are clamped, not refused: 150 becomes 100, -300 becomes -100.
        this.spectrum = clampSpectrum(spectrum);
    }

    /**
     * The tag is cut to {@link #MAX_TAG_LENGTH} letters or digits, upper-cased, and falls back to the leading
     * letters of the party name when nothing usable was typed, so a party can never end up untagged.
     */
    public static String normaliseTag(String tag, String fallbackName) {
        // Example: tag "a-b!" gives "AB"; a blank tag with name "Red Guard" gives "REDG"; both
        // empty give "PTY".
        String cleaned = keepAlphanumeric(tag);
        if (cleaned.isEmpty()) {
            cleaned = keepAlphanumeric(fallbackName);
        }
        if (cleaned.isEmpty()) {
            cleaned = "PTY";
        }
        // The cut happens after upper-casing ("ß" becomes "SS"), so the tag never exceeds four characters.
        String upper = cleaned.toUpperCase(Locale.ROOT);
        return upper.substring(0, Math.min(MAX_TAG_LENGTH, upper.length()));
    }

    private static String keepAlphanumeric(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // isLetterOrDigit accepts non-Latin letters and digits too, not only ASCII.
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static int clampSpectrum(int spectrum) {
        return Math.max(SPECTRUM_MIN, Math.min(SPECTRUM_MAX, spectrum));
    }

    public int id() {
        return id;
    }

    public Faction faction() {
        return faction;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String tag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = normaliseTag(tag, name);
    }

    /** The {@code [TAG] } prefix in the party colour. */
    public Component tagPrefix() {
        return Component.literal("[" + tag + "] ").withStyle(color);
    }

    public ChatFormatting color() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public int spectrum() {
        return spectrum;
    }

    public UUID leader() {
        return leader;
    }

    public State state() {
        return state;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public boolean isForming() {
        return state == State.FORMING;
    }

    public long formingDeadline() {
        return formingDeadline;
    }

    public void setFormingDeadline(long formingDeadline) {
        this.formingDeadline = formingDeadline;
    }

    /** Seconds until a forming party's window lapses, or 0 when it is not forming or has no deadline. */
    public int formingSecondsLeft() {
        if (state != State.FORMING || formingDeadline <= 0L) {
            return 0;
        }
        long ms = formingDeadline - System.currentTimeMillis();
        // Rounded up, so 1 ms left still reads as 1 second and 0 appears only once the window has
        // lapsed.
        return ms <= 0L ? 0 : (int) Math.ceil(ms / 1000.0);
    }

    public boolean formingExpired() {
        // A deadline of 0 or less never expires, matching an active party or one that never had a
        // window.
        return state == State.FORMING && formingDeadline > 0L && System.currentTimeMillis() >= formingDeadline;
    }

    /** Makes the party active and clears its forming deadline. */
    public void activate() {
        this.state = State.ACTIVE;
        this.formingDeadline = 0L;
    }

    public Map<UUID, String> members() {
        return members;
    }

    public int size() {
        return members.size();
    }

    public boolean hasMember(UUID player) {
        return members.containsKey(player);
    }

    public void addMember(UUID player, String name) {
        // Re-adding an existing member updates the stored name but keeps their join position and
        // the current leader.
        members.put(player, name);
        if (leader == null) {
            leader = player;
        }
    }

    /** Remove a member, handing the leadership on when the leader left. Returns whether the party is now empty. */
    public boolean removeMember(UUID player) {
        members.remove(player);
        // A player who was not a member passes through harmlessly; only the current leader's
        // removal moves leadership.
        if (player.equals(leader)) {
            leader = members.isEmpty() ? null : members.keySet().iterator().next();
        }
        return members.isEmpty();
    }

    /** The leader's recorded name, or null without a leader. */
    public String leaderName() {
        return leader == null ? null : members.get(leader);
    }

    /** The party name rendered in its colour. */
    public Component displayName() {
        return Component.literal(name).withStyle(color);
    }

    /** The human label for this party's place on the spectrum. */
    public Component spectrumLabel() {
        String key;
        // Bands: -100..-60 left, -59..-20 centre-left, -19..19 centre, 20..59 centre-right,
        // 60..100 right.
        if (spectrum <= -60) {
            key = "left";
        } else if (spectrum <= -20) {
            key = "centre_left";
        } else if (spectrum < 20) {
            key = "centre";
        } else if (spectrum < 60) {
            key = "centre_right";
        } else {
            key = "right";
        }
        return Component.translatable("casusbelli.spectrum." + key);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", id);
        tag.putString("Faction", faction.id());
        tag.putString("Name", name);
        tag.putString("Tag", this.tag);
        // getName is what ChatFormatting.getByName reads back on load.
        tag.putString("Color", color.getName());
        tag.putInt("Spectrum", spectrum);
        tag.putString("State", state.name());
        tag.putLong("FormingDeadline", formingDeadline);
        if (leader != null) {
            tag.putUUID("Leader", leader);
        }

        ListTag memberList = new ListTag();
        for (Map.Entry<UUID, String> entry : members.entrySet()) {
            CompoundTag member = new CompoundTag();
            member.putUUID("Id", entry.getKey());
            member.putString("Name", entry.getValue());
            memberList.add(member);
        }
        tag.put("Members", memberList);
        return tag;
    }

    public static Party load(CompoundTag tag) {
        // Tags without an id yield null, so callers must skip them rather than create a party with
        // id 0.
        if (!tag.contains("Id")) {
            return null;
        }
        // Formatting codes that are not colours, such as bold, fall back to white on load.
        ChatFormatting color = ChatFormatting.getByName(tag.getString("Color"));
        Party party = new Party(tag.getInt("Id"), Faction.parseOrFirst(tag.getString("Faction")),
                tag.getString("Name"), tag.getString("Tag"),
                color != null && color.isColor() ? color : ChatFormatting.WHITE,
                tag.getInt("Spectrum"));
        // Any stored state other than ACTIVE, including a missing one, loads as forming.
        party.state = "ACTIVE".equalsIgnoreCase(tag.getString("State")) ? State.ACTIVE : State.FORMING;
        party.formingDeadline = tag.getLong("FormingDeadline");

        ListTag memberList = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag member = memberList.getCompound(i);
            if (member.hasUUID("Id")) {
                party.members.put(member.getUUID("Id"), member.getString("Name"));
            }
        }
        // A saved leader who is no longer among the members is replaced by the first member in
        // join order; with no members the party has no leader.
        if (tag.hasUUID("Leader") && party.members.containsKey(tag.getUUID("Leader"))) {
            party.leader = tag.getUUID("Leader");
        } else if (!party.members.isEmpty()) {
            party.leader = party.members.keySet().iterator().next();
        }
        return party;
    }
}
