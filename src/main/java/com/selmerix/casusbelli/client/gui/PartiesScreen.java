/*
 * Lists the parties of the local empire four to a page, each with a description line and a button:
 * join for other parties, leave for the player's own, both sending PartyActionPayload with that
 * party's id. A found button opens FoundPartyScreen and is enabled only while the player has no
 * party. The page index is a field, so it survives rebuildWidgets, which both the paging buttons
 * and tick call. tick rebuilds once every 20 ticks while any party is still forming, keeping the
 * founding countdowns current.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PartyActionPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The parties of the local empire, paged, each with a join or leave button, plus
 * a button to found a new party while the player belongs to none.
 */
@OnlyIn(Dist.CLIENT)
public class PartiesScreen extends CasusBelliScreen {
    /**
     * Each party takes 16 pixels for its text line plus 28 for its button.
     */
    private static final int PARTIES_PER_PAGE = 4;

    /**
     * Zero-based page index, kept between rebuilds and clamped in init.
     */
    private int page;
    private int ticksSinceRefresh;

    public PartiesScreen() {
        super(Component.translatable("casusbelli.screen.parties"));
    }

    @Override
    protected Tab tab() {
        return Tab.PARLIAMENT;
    }

    @Override
    protected boolean hasBack() {
        return true;
    }

    @Override
    protected void goBack() {
        // Back leads to the parliament screen, which shares this screen's tab.
        minecraft.setScreen(new ParliamentScreen());
    }

    /**
     * Every party in the empire with its size and spectrum, joinable or, if it is
     * the player's own, leavable in a click.
     */
    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;
        int y = bodyTop();

        Faction faction = ClientDiplomacyState.localFaction();
        if (faction == null) {
            label(Component.translatable("casusbelli.party.error.no_empire").withStyle(ChatFormatting.RED), centerX, y);
            return;
        }
        List<PartiesSyncPayload.Entry> parties = ClientDiplomacyState.localParties();
        PartiesSyncPayload.Entry mine = ClientDiplomacyState.myParty();
        label(faction.loudName(), centerX, y);
        y += LINE_SPACING;

        // Ceiling division with a floor of one page: 9 parties give (9 + 3) / 4 = 3 pages, and 0
        // parties still give 1.
        int pages = Math.max(1, (parties.size() + PARTIES_PER_PAGE - 1) / PARTIES_PER_PAGE);
        // Clamps the kept page, since the list may have shrunk since the last rebuild.
        page = Math.max(0, Math.min(page, pages - 1));

        if (parties.isEmpty()) {
            label(Component.translatable("casusbelli.party.none").withStyle(ChatFormatting.GRAY), centerX, y);
            y += LINE_SPACING;
        } else {
            int from = page * PARTIES_PER_PAGE;
            int to = Math.min(from + PARTIES_PER_PAGE, parties.size());
            for (int i = from; i < to; i++) {
                PartiesSyncPayload.Entry party = parties.get(i);
                // Matched by id against the entry returned by myParty().
                boolean isMine = mine != null && mine.id() == party.id();

                wideLabel(describe(party, isMine), centerX, y);
                y += 16;
                // The player's own row gets a red leave button and every other row gets join.
                // Either one sends its action straight to the server and leaves this screen open
                // without rebuilding it.
                Button action = isMine
                        ? CasusBelliButton
                        .of(Component.translatable("casusbelli.party.leave").withStyle(ChatFormatting.RED),
                                b -> send(PartyActionPayload.Action.LEAVE, party.id()))
                        .bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build()
                        : CasusBelliButton
                        .of(Component.translatable("casusbelli.party.join"),
                                b -> send(PartyActionPayload.Action.JOIN, party.id()))
                        .bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build();
                addRenderableWidget(action);
                y += 28;
            }
        }

        y += 4;
        Button found = CasusBelliButton
                .of(Component.translatable("casusbelli.party.found").withStyle(ChatFormatting.AQUA),
                        b -> minecraft.setScreen(new FoundPartyScreen()))
                .bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build();
        // Founding is only offered while the player belongs to no party.
        found.active = mine == null;
        addRenderableWidget(found);
        y += ROW_SPACING;

        // Paging buttons appear only with more than one page; each moves the page by one and
        // rebuilds, and each is disabled at its end of the range.
        if (pages > 1) {
            Button previous = CasusBelliButton.of(Component.translatable("casusbelli.gui.previous"), b -> {
                        page--;
                        rebuildWidgets();
                    })
                    .bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).build();
            previous.active = page > 0;
            addRenderableWidget(previous);

            Button next = CasusBelliButton.of(Component.translatable("casusbelli.gui.next"), b -> {
                        page++;
                        rebuildWidgets();
                    })
                    .bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build();
            next.active = page < pages - 1;
            addRenderableWidget(next);
            y += ROW_SPACING;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (++ticksSinceRefresh < 20) return;
        ticksSinceRefresh = 0;
        // Only forming parties carry a countdown, so the list is rebuilt only while at least one
        // of them has seconds left.
        boolean anyForming = ClientDiplomacyState.localParties().stream()
                .anyMatch(party -> ClientDiplomacyState.foundingSecondsLeft(party) > 0);
        if (anyForming) rebuildWidgets();
    }

    /**
     * Builds one row: the dark grey tag in brackets, the bold name in the party's colour, the
     * member count and the spectrum, then a green marker on the player's own party and, while the
     * party is forming, the members still needed and the time left.
     */
    private static Component describe(PartiesSyncPayload.Entry party, boolean mine) {
        // Unparsable or non-colour formatting falls back to white.
        ChatFormatting colour = ChatFormatting.getByName(party.color());
        ChatFormatting nameColour = colour != null && colour.isColor() ? colour : ChatFormatting.WHITE;
        Component name = Component.literal("[" + party.tag() + "] ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(party.name()).withStyle(nameColour, ChatFormatting.BOLD));

        MutableComponent row = Component.empty()
                .append(name)
                .append(separator())
                .append(memberCount(party.memberNames().size()).withStyle(ChatFormatting.GRAY))
                .append(separator())
                .append(spectrumLabel(party.spectrum()).copy().withStyle(ChatFormatting.DARK_GRAY));
        if (mine) {
            row = row.append(separator()).append(Component.translatable("casusbelli.party.yours").withStyle(ChatFormatting.GREEN));
        }
        if (party.forming()) {
            int secondsLeft = ClientDiplomacyState.foundingSecondsLeft(party);
            row = row.append(separator()).append(Component.translatable("casusbelli.party.needs",
                    party.membersNeeded(), LawSystem.formatDuration(secondsLeft)).withStyle(ChatFormatting.YELLOW));
        }
        return row;
    }

    private static Component separator() {
        return Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * The label for how many members a party has: a singular key for one member,
     * the plural key with the count otherwise.
     */
    static MutableComponent memberCount(int size) {
        return size == 1
                ? Component.translatable("casusbelli.party.members.one")
                : Component.translatable("casusbelli.party.members", size);
    }

    /**
     * Where the party stands on the spectrum, from left to right.
     */
    static Component spectrumLabel(int value) {
        // Worked bands: -60 and below is left, -59 to -20 centre left, -19 to 19 centre, 20 to 59
        // centre right, and 60 and up right. So -20 falls in centre left but 20 falls in centre
        // right.
        String key;
        if (value <= -60) key = "left";
        else if (value <= -20) key = "centre_left";
        else if (value < 20) key = "centre";
        else if (value < 60) key = "centre_right";
        else key = "right";
        return Component.translatable("casusbelli.spectrum." + key);
    }

    /**
     * Only sends the action and party id to the server; nothing changes on the client here.
     */
    private void send(PartyActionPayload.Action action, int partyId) {
        PacketDistributor.sendToServer(new PartyActionPayload(action, partyId));
    }
}
