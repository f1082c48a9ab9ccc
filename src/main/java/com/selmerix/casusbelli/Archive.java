package com.selmerix.casusbelli;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.selmerix.casusbelli.network.ModNetwork;
import com.selmerix.casusbelli.politics.TermSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The public chronicle: what happened, on which in-world day, kept in {@link DiplomacyData}.
 */
public final class Archive {

    /**
     * Each kind carries the chat colour its entries are shown in.
     */
    public enum Kind {
        WAR(ChatFormatting.RED),
        PEACE(ChatFormatting.GREEN),
        POLITICS(ChatFormatting.GOLD),
        LAW(ChatFormatting.AQUA);

        private final ChatFormatting color;

        Kind(ChatFormatting color) {
            this.color = color;
        }

        public ChatFormatting color() {
            return color;
        }

        /** Never null: an unknown name, from an older save or client, reads as POLITICS. */
        public static Kind byName(String name) {
            try {
                // Locale.ROOT keeps the upper-casing the same on every default locale, so a stored
                // "war" always reads back as WAR.
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException | NullPointerException unknown) {
                return POLITICS;
            }
        }
    }

    /** One chronicle line: a translation key and its arguments, already turned into text. */
    public record Entry(long day, Kind kind, String key, List<String> args) {

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Day", day);
            tag.putString("Kind", kind.name());
            tag.putString("Key", key);
            ListTag list = new ListTag();
            // Args are stored as plain strings, so any text styling on the arguments is gone by
            // the time they are saved.
            for (String arg : args) list.add(StringTag.valueOf(arg));
            tag.put("Args", list);
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            // A missing "Args" list, or one of another tag type, reads as empty, so the entry
            // loads with no arguments.
            ListTag list = tag.getList("Args", Tag.TAG_STRING);
            List<String> args = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) args.add(list.getString(i));
            // List.copyOf makes the loaded arguments unmodifiable, the same as those built by
            // record.
            return new Entry(tag.getLong("Day"), Kind.byName(tag.getString("Kind")), tag.getString("Key"), List.copyOf(args));
        }
    }

    private Archive() {
    }

    /** Adds an entry dated today and pushes the archive to every client. */
    public static void record(MinecraftServer server, Kind kind, String key, Object... args) {
        List<String> text = new ArrayList<>();
        // String.valueOf turns a null argument into the text "null", so List.copyOf below never
        // meets a null element.
        for (Object arg : args) text.add(arg instanceof Component component ? plain(component) : String.valueOf(arg));
        DiplomacyData.get(server).addArchiveEntry(new Entry(TermSystem.currentDay(server), kind, key, List.copyOf(text)));
        // The sync runs after the entry is stored, so clients receive the archive with the new
        // line in it.
        ModNetwork.syncArchive(server);
    }

    /** The component's text without its styles, for storing in the archive. */
    public static String plain(Component component) {
        return component.getString();
    }
}
