/*
 * Prefixes the ruling player's chat name and tab-list name with a bracketed office title through
 * NeoForge name-format events. officePrefix decides who qualifies: politics enabled, an empire,
 * and a scoreboard name equal to the stored leader. The title takes the ruler's party color, or
 * the empire's color when the ruler has no party.
 */
package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.config.CasusBelliConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Government as cosmetics: the ruler of an empire gets an office prefix on their
 * chat and tab list names.
 */
@EventBusSubscriber(modid = "casusbelli")
public final class Titles {

    private Titles() {}

    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        // Only server-side players are decorated, because the leader and party data come from the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Component office = officePrefix(player);
        if (office != null) {
            // The prefix is placed before the display name the event already holds, so earlier
            // changes to the name are kept.
            event.setDisplayname(Component.empty().append(office).append(event.getDisplayname()));
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Component office = officePrefix(player);
        if (office != null) {
            // The tab-list name is rebuilt from the plain player name rather than from the event's
            // current value.
            event.setDisplayName(Component.empty().append(office).append(player.getName()));
        }
    }

    /** The office prefix a ruling player wears, or null for everyone else. */
    public static Component officePrefix(ServerPlayer player) {
        if (!CasusBelliConfig.politicsEnabled()) return null;
        MinecraftServer server = player.getServer();
        if (server == null) return null;
        Faction faction = DiplomacyManager.factionOf(player);
        if (faction == null) return null;
        DiplomacyData data = DiplomacyData.get(server);
        if (!player.getScoreboardName().equals(data.leader(faction))) return null;
        Party party = data.partyOf(player.getUUID());
        // For example, a leader in a party shows that party's color, while a leader without one
        // shows the faction's color.
        ChatFormatting color = party != null ? party.color() : faction.color();
        return title(color);
    }

    /** The bracketed office title, with the title itself in the given color. */
    public static MutableComponent title(ChatFormatting color) {
        // The title key is the same for every government form; only the color varies.
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("casusbelli.title.president").withStyle(color))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** True if this player currently leads their empire. */
    public static boolean leadsEmpire(DiplomacyData data, Faction faction, Player player) {
        // Returns false for a null faction before any name comparison is made.
        return faction != null && player.getScoreboardName().equals(data.leader(faction));
    }
}
