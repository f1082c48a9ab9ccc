/*
 * Lists the synced laws four per page as buttons that open their detail screen. Below them are a
 * button to propose a law and, when there is more than one page, previous/next buttons. Each
 * button label is built by describe from the law's status, vote counts, countdown and faction.
 * init re-reads ClientDiplomacyState every time and clamps the page to the current list size. A
 * tick counter rebuilds once a second, but only while some law still has time left.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.LawsSyncPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LawsScreen extends CasusBelliScreen {

    private static final int LAWS_PER_PAGE = 4;

    /**
     * Kept across rebuilds and clamped in init, because the synced list may have shrunk since the
     * last build.
     */
    private int page;

    /** Rebuilds once a second while a countdown is running so it counts live. */
    private int ticksSinceRefresh;

    public LawsScreen() {
        super(Component.translatable("casusbelli.screen.laws"));
    }

    @Override
    protected Tab tab() {
        return Tab.SENATE;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;
        int y = bodyTop();

        List<LawsSyncPayload.Entry> laws = ClientDiplomacyState.laws();
        // Rounds up to whole pages with a minimum of one: 9 laws give (9 + 3) / 4 = 3 pages, and 0
        // laws still give 1.
        int pages = Math.max(1, (laws.size() + LAWS_PER_PAGE - 1) / LAWS_PER_PAGE);
        // Clamps into 0..pages-1, for example back to page 1 if the player was on page 2 and the
        // list dropped to 5 laws.
        page = Math.max(0, Math.min(page, pages - 1));

        if (laws.isEmpty()) {
            label(Component.translatable("casusbelli.gui.no_laws").withStyle(ChatFormatting.GRAY), centerX, y);
            y += LINE_SPACING;
        } else {
            int from = page * LAWS_PER_PAGE;
            // The last page may be partial: with 9 laws, page 2 covers index 8 only.
            int to = Math.min(from + LAWS_PER_PAGE, laws.size());
            for (int i = from; i < to; i++) {
                LawsSyncPayload.Entry law = laws.get(i);
                addRenderableWidget(CasusBelliButton.of(describe(law),
                                button -> minecraft.setScreen(new LawDetailsScreen(law.id())))
                        .bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build());
                y += ROW_SPACING;
            }
        }

        // A 6-pixel gap separates the law rows from the propose button.
        y += 6;
        addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.propose_law")
                        .withStyle(ChatFormatting.AQUA), button -> minecraft.setScreen(new ProposeLawScreen()))
                .bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build());
        y += ROW_SPACING;

        if (pages > 1) {
            Button prev = CasusBelliButton.of(Component.translatable("casusbelli.gui.previous"), button -> {
                page--;
                rebuildWidgets();
            }).bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).build();
            // The previous and next buttons are disabled at the ends, so clicks cannot move the
            // page out of range; init would clamp it anyway.
            prev.active = page > 0;
            addRenderableWidget(prev);

            Button next = CasusBelliButton.of(Component.translatable("casusbelli.gui.next"), button -> {
                page++;
                rebuildWidgets();
            }).bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build();
            next.active = page < pages - 1;
            addRenderableWidget(next);
            y += ROW_SPACING;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The counter resets every 20 ticks whether or not a rebuild happens, so the countdown
        // check runs about once a second.
        if (++ticksSinceRefresh >= 20) {
            ticksSinceRefresh = 0;
            boolean anyCountdown = ClientDiplomacyState.laws().stream()
                    .anyMatch(law -> ClientDiplomacyState.secondsLeft(law) > 0);
            if (anyCountdown) rebuildWidgets();
        }
    }

    /**
     * The leading colour applies to "[id] title - " and is inherited by the status text. The timer
     * and the faction name carry their own styles, gray and the faction's colour.
     */
    private static Component describe(LawsSyncPayload.Entry law) {
        Faction faction = Faction.parseOrFirst(law.faction());
        Component status;
        ChatFormatting color;
        // An active law shows yes, no and needed counts in yellow. A closed law shows approved in
        // green or rejected in red, based on its stored approved flag.
        if (law.active()) {
            status = Component.translatable("casusbelli.gui.law_voting",
                    law.votesYes(), law.votesNo(), law.votesNeeded());
            color = ChatFormatting.YELLOW;
        } else if (law.approved()) {
            status = Component.translatable("casusbelli.gui.law_approved");
            color = ChatFormatting.GREEN;
        } else {
            status = Component.translatable("casusbelli.gui.law_rejected");
            color = ChatFormatting.RED;
        }
        int seconds = ClientDiplomacyState.secondsLeft(law);
        // The duration is added in brackets only while seconds is positive; otherwise nothing is
        // added.
        Component timer = seconds > 0
                ? Component.literal(" (" + LawSystem.formatDuration(seconds) + ")").withStyle(ChatFormatting.GRAY)
                : Component.empty();
        return Component.literal("[" + law.id() + "] " + law.title() + " - ")
                .withStyle(color)
                .append(status)
                .append(timer)
                .append(Component.literal(" ").append(faction.coloredName()));
    }
}
