/*
 * Shows the local empire's parliament: the ruling party and government form, the last election's
 * seats as a coloured bar plus a capped list, and buttons for a running election or censure,
 * proposing a censure, proclaiming autocracy, calling an election and opening the parties screen.
 * init reads ClientDiplomacyState.politics() and lays out labels and buttons from top to bottom,
 * recording in barTop where the seat bar belongs. render then paints that bar from the same seat
 * list. Political actions go to the server as PoliticsActionPayload and close the screen. While an
 * election or censure runs, tick rebuilds the widgets once every 20 ticks so the countdowns
 * refresh.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PoliticsActionPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;
import com.selmerix.casusbelli.politics.Government;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The parliament itself: election results, a sitting national election, a
 * sitting censure, and the way to call one.
 */
@OnlyIn(Dist.CLIENT)
public class ParliamentScreen extends CasusBelliScreen {
    /**
     * Widest the seat bar is drawn; render narrows it to the screen width minus 40 on small
     * screens.
     */
    private static final int BAR_WIDTH = 320;
    private static final int BAR_HEIGHT = 14;
    /**
     * Party rows listed under the bar; seat entries beyond this are reported as one "and more"
     * line.
     */
    private static final int MAX_PARTY_ROWS = 5;

    /**
     * Top y of the seat bar, set by init only when there are seats; -1 tells render to skip the
     * bar.
     */
    private int barTop = -1;
    /**
     * Counts ticks between countdown refreshes; tick resets it to 0 at each refresh.
     */
    private int ticksSinceRefresh;

    public ParliamentScreen() {
        super(Component.translatable("casusbelli.screen.parliament"));
    }

    @Override
    protected Tab tab() {
        return Tab.PARLIAMENT;
    }

    @Override
    protected void init() {
        super.init();
        // Reset on every rebuild so a bar from an earlier layout is not drawn once the faction or
        // the seats are gone.
        barTop = -1;
        int centerX = width / 2;
        int y = bodyTop();

        Faction faction = ClientDiplomacyState.localFaction();
        // Without a local faction nothing else is laid out, and barTop stays -1.
        if (faction == null) {
            wideLabel(Component.translatable("casusbelli.party.error.no_empire").withStyle(ChatFormatting.RED), centerX, y);
            return;
        }
        PoliticsSyncPayload politics = ClientDiplomacyState.politics();
        Government.Form form = Government.Form.byName(politics.form());
        PartiesSyncPayload.Entry ruling = ClientDiplomacyState.partyById(politics.rulingParty());

        // A ruling party id that matches no known party shows the no-government line instead of a
        // name and form.
        wideLabel(ruling == null
                        ? Component.translatable("casusbelli.parliament.no_government").withStyle(ChatFormatting.GRAY)
                        : Component.translatable("casusbelli.parliament.governed_by", partyName(ruling), form.display())
                        .withStyle(ChatFormatting.WHITE),
                centerX, y);
        y += LINE_SPACING;

        List<Map.Entry<Integer, Integer>> seats = politics.orderedSeats();
        if (seats.isEmpty()) {
            wideLabel(Component.translatable("casusbelli.parliament.no_election_yet").withStyle(ChatFormatting.GRAY), centerX, y);
            y += LINE_SPACING;
        } else {
            // Reserves the bar's height plus a 4-pixel gap; the bar itself is painted later in
            // render.
            barTop = y;
            y += BAR_HEIGHT + 4;
            int listed = 0;
            for (Map.Entry<Integer, Integer> seat : seats) {
                PartiesSyncPayload.Entry party = ClientDiplomacyState.partyById(seat.getKey());
                // Seats of parties the client does not know are left out of the list and do not
                // count toward the row cap, though render still draws them as grey slices.
                if (party == null) continue;
                // Once five rows are shown and there are more than five seat entries, one line
                // reports seats.size() minus 5 and the loop stops; with 8 entries it reports 3.
                if (listed == MAX_PARTY_ROWS && seats.size() > MAX_PARTY_ROWS) {
                    wideLabel(Component.translatable("casusbelli.parliament.and_more", seats.size() - MAX_PARTY_ROWS)
                            .withStyle(ChatFormatting.DARK_GRAY), centerX, y);
                    y += LINE_SPACING;
                    break;
                }
                listed++;
                // Share of all seats, not of votes, rounded: 7 of 20 seats gives 35. It is forced
                // to 0 when the last election recorded no votes.
                int percent = politics.lastTotalVotes() == 0 ? 0
                        : Math.round(100F * seat.getValue() / totalSeats(seats));
                Component row = Component.empty()
                        .append(partyName(party))
                        .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable("casusbelli.parliament.seats", seat.getValue()).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(percent + "%").withStyle(ChatFormatting.GRAY));
                wideLabel(row, centerX, y);
                y += LINE_SPACING;
            }
            y += 2;
            wideLabel(Component.translatable("casusbelli.parliament.turnout", politics.lastTotalVotes())
                    .withStyle(ChatFormatting.DARK_GRAY), centerX, y);
            y += 18;
        }

        // The vote button stays visible after voting, so the countdown is still readable, but it
        // is disabled.
        if (politics.electionRunning()) {
            Component label = politics.alreadyVoted()
                    ? Component.translatable("casusbelli.parliament.election_voted",
                    LawSystem.formatDuration(ClientDiplomacyState.electionSecondsLeft()))
                    : Component.translatable("casusbelli.parliament.election_open",
                    LawSystem.formatDuration(ClientDiplomacyState.electionSecondsLeft()));
            Button vote = addButton(centerX, y, label.copy().withStyle(ChatFormatting.GOLD),
                    b -> minecraft.setScreen(new ElectionScreen()));
            vote.active = !politics.alreadyVoted();
            y += ROW_SPACING;
        }

        // A running censure replaces the propose button, so at most one of the two is added.
        if (politics.censureRunning()) {
            Component label = Component.translatable(
                    politics.censureVoted() ? "casusbelli.parliament.censure_voted" : "casusbelli.parliament.censure_open",
                    LawSystem.formatDuration(ClientDiplomacyState.censureSecondsLeft()));
            Button vote = addButton(centerX, y, label.copy().withStyle(ChatFormatting.RED),
                    b -> minecraft.setScreen(new CensureScreen()));
            vote.active = !politics.censureVoted();
            y += ROW_SPACING;
        } else if (politics.canProposeCensure()) {
            // Sends the request and closes at once; the true flag gives the button the danger
            // style.
            addButton(centerX, y, Component.translatable("casusbelli.parliament.censure_propose").withStyle(ChatFormatting.RED),
                    b -> {
                        PacketDistributor.sendToServer(
                                new PoliticsActionPayload(PoliticsActionPayload.Action.PROPOSE_CENSURE));
                        onClose();
                    }, true);
            y += ROW_SPACING;
        }

        if (politics.autocracyAvailable()) {
            addButton(centerX, y, Component.translatable("casusbelli.parliament.proclaim_autocracy")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    b -> {
                        PacketDistributor.sendToServer(
                                new PoliticsActionPayload(PoliticsActionPayload.Action.PROCLAIM_AUTOCRACY));
                        onClose();
                    }, true);
            y += ROW_SPACING;
        }
        if (politics.canCallElection()) {
            addButton(centerX, y, Component.translatable("casusbelli.parliament.call_election").withStyle(ChatFormatting.YELLOW),
                    b -> {
                        PacketDistributor.sendToServer(
                                new PoliticsActionPayload(PoliticsActionPayload.Action.CALL_ELECTION));
                        onClose();
                    });
            y += ROW_SPACING;
        }

        // Added in every layout that has a faction, including before any election.
        addButton(centerX, y, Component.translatable("casusbelli.screen.parties"),
                b -> minecraft.setScreen(new PartiesScreen()));
        y += ROW_SPACING;
    }

    /**
     * Adds a normal, non-danger button of the standard width, centred on centerX.
     */
    private Button addButton(int centerX, int y, Component label, Button.OnPress action) {
        return addButton(centerX, y, label, action, false);
    }

    /**
     * Builds, registers and returns the button so callers can set its active flag afterwards.
     */
    private Button addButton(int centerX, int y, Component label, Button.OnPress action, boolean danger) {
        CasusBelliButton.Builder builder = CasusBelliButton.of(label, action).bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT);
        if (danger) builder.danger();
        Button button = builder.build();
        addRenderableWidget(button);
        return button;
    }

    /**
     * Clamped to at least 1 so the share and slice divisions never divide by zero when the list is
     * empty or every count is 0.
     */
    private static int totalSeats(List<Map.Entry<Integer, Integer>> seats) {
        int sum = 0;
        for (Map.Entry<Integer, Integer> seat : seats) sum += seat.getValue();
        return Math.max(1, sum);
    }

    /**
     * A colour name that is not a known formatting, or names a style such as bold rather than a
     * colour, falls back to white.
     */
    private static Component partyName(PartiesSyncPayload.Entry party) {
        ChatFormatting colour = ChatFormatting.getByName(party.color());
        return Component.literal(party.name())
                .withStyle(colour != null && colour.isColor() ? colour : ChatFormatting.WHITE, ChatFormatting.BOLD);
    }

    @Override
    public void tick() {
        super.tick();
        // Only every 20th call goes past this point, about once a second at the game's normal tick
        // rate.
        if (++ticksSinceRefresh < 20) return;
        ticksSinceRefresh = 0;
        PoliticsSyncPayload state = ClientDiplomacyState.politics();
        // rebuildWidgets reruns init, which reformats the remaining-time labels; outside a vote
        // nothing changes, so nothing is rebuilt.
        if (state.electionRunning() || state.censureRunning()) rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the bar lands on top of what the base screen paints.
        if (barTop < 0) return;
        // Seats are read again here rather than kept from init, so the bar follows the current
        // synced state.
        List<Map.Entry<Integer, Integer>> seats = ClientDiplomacyState.politics().orderedSeats();
        int total = totalSeats(seats);
        // Centres the bar: a screen 300 wide gives a 260-pixel bar starting at x 20.
        int barWidth = Math.min(BAR_WIDTH, width - 40);
        int left = (width - barWidth) / 2;

        // A one-pixel dark grey frame around the bar, which also shows through wherever slices do
        // not reach.
        graphics.fill(left - 1, barTop - 1, left + barWidth + 1, barTop + BAR_HEIGHT + 1, 0xFF2B2B2B);
        int x = left;
        for (int i = 0; i < seats.size(); i++) {
            Map.Entry<Integer, Integer> seat = seats.get(i);
            PartiesSyncPayload.Entry party = ClientDiplomacyState.partyById(seat.getKey());
            // The last party takes whatever is left over, so rounding never opens a
            // gap at the end of the bar.
            int slice = i == seats.size() - 1
                    ? (left + barWidth - x)
                    : Math.round(barWidth * (float) seat.getValue() / total);
            // Slices whose share rounds to 0 are skipped and do not move x. With a 320-pixel bar
            // and seats 3, 3 and 4, the slices are 96, 96 and the remaining 128.
            if (slice > 0) {
                // OR-ing in 0xFF000000 makes the RGB colour fully opaque for fill.
                graphics.fill(x, barTop, x + slice, barTop + BAR_HEIGHT, 0xFF000000 | colorOf(party));
                String label = String.valueOf(seat.getValue());
                // The seat count is drawn only when the slice is at least 6 pixels wider than the
                // text.
                if (slice >= font.width(label) + 6) {
                    graphics.drawCenteredString(font, label, x + slice / 2, barTop + 3, 0xFFFFFF);
                }
                x += slice;
            }
        }
    }

    /**
     * Grey for unknown parties and for formatting names that carry no colour.
     */
    private static int colorOf(PartiesSyncPayload.Entry party) {
        if (party == null) return 0x808080;
        ChatFormatting formatting = ChatFormatting.getByName(party.color());
        Integer color = formatting == null ? null : formatting.getColor();
        return color == null ? 0x808080 : color;
    }
}
