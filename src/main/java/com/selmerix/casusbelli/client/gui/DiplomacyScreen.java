/*
 * Builds the client Empire tab as several pages inside one screen, where every page change
 * discards all widgets and rebuilds them through init. State that must survive a rebuild (current
 * page, relation target, draft texts, form fields) lives in fields, and edit box responders write
 * typed text back into them. init first corrects the page against ClientDiplomacyState, for
 * example sending a player without a faction to JOIN, then calls the matching page builder.
 * Presses send payloads to the server: DiplomacyActionPayload through sendAction,
 * EmpireEditPayload, JoinTeamPayload or LeaveTeamPayload. Most of these close the screen
 * afterwards, while a form submission returns to the empires list.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.DiplomaticState;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.RequestType;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.DiplomacyActionPayload;
import com.selmerix.casusbelli.network.payload.DiplomacySyncPayload;
import com.selmerix.casusbelli.network.payload.EmpireEditPayload;
import com.selmerix.casusbelli.network.payload.JoinTeamPayload;
import com.selmerix.casusbelli.network.payload.LeaveTeamPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Empire tab: joining an empire (when not part of one), the relation overview, relation
 * actions, announcements (leader-only) and founding, editing or dissolving empires.
 */
@OnlyIn(Dist.CLIENT)
public class DiplomacyScreen extends CasusBelliScreen {
	/**
	 * Selects which builder init calls; JOIN and OVERVIEW are the home pages, and every other page
	 * is reached from them and shows a back button.
	 */
	private enum Page { JOIN, OVERVIEW, RELATION, EMPIRES, FORM, ANNOUNCE }

	/**
	 * Palette cycled by the form's colour button; formColorIndex indexes it, and the chosen
	 * entry's getName() is what gets sent to the server.
	 */
	private static final ChatFormatting[] COLORS = {
			ChatFormatting.RED, ChatFormatting.GOLD, ChatFormatting.YELLOW, ChatFormatting.GREEN,
			ChatFormatting.DARK_GREEN, ChatFormatting.AQUA, ChatFormatting.DARK_AQUA,
			ChatFormatting.BLUE, ChatFormatting.DARK_BLUE, ChatFormatting.LIGHT_PURPLE,
			ChatFormatting.DARK_PURPLE, ChatFormatting.DARK_RED, ChatFormatting.WHITE,
			ChatFormatting.GRAY, ChatFormatting.DARK_GRAY, ChatFormatting.BLACK
	};

	/**
	 * Persists across rebuilds; it starts on OVERVIEW, but init switches it to JOIN when the
	 * player has no faction.
	 */
	private Page page = Page.OVERVIEW;
	/**
	 * Faction shown on the RELATION page; goTo overwrites it on every navigation, so any page
	 * change other than opening a relation clears it.
	 */
	private Faction target;
	/**
	 * Draft for the relation page argument box, kept across rebuilds by its responder and cleared
	 * by sendAction after any action is sent.
	 */
	private String argumentText = "";

	/**
	 * Empire open in the form, set by openForm; null means the form founds a new empire instead of
	 * editing one.
	 */
	private Faction editing;
	/**
	 * Form drafts filled by openForm and written back by the edit box responders, so a rebuild
	 * such as colour cycling keeps what was typed.
	 */
	private String formName = "";
	private String formTag = "";
	private int formColorIndex;
	/**
	 * Shown on the form only while its text is non-empty; submitForm sets it and openForm resets
	 * it.
	 */
	private Component formError = Component.empty();
	/**
	 * True after the first press of the dissolve button; the second press then sends the request,
	 * and openForm resets it.
	 */
	private boolean confirmingDissolve;

	/**
	 * Announcement draft, kept across rebuilds and cleared only once it has been sent.
	 */
	private String announceText = "";

	public DiplomacyScreen() {
		super(Component.translatable("casusbelli.screen.diplomacy"));
	}

	@Override
	protected Tab tab() {
		return Tab.EMPIRE;
	}

	@Override
	protected boolean hasBack() {
		// Home pages have nothing to return to, so every other page gets the back button.
		return page != Page.JOIN && page != Page.OVERVIEW;
	}

	@Override
	protected void goBack() {
		// The form returns to the empires list; every other page returns home, which depends on
		// whether the player belongs to an empire.
		goTo(page == Page.FORM ? Page.EMPIRES : home(), null);
	}

	/** Opening the tab opens on the overview unless we are not part of an empire yet. */
	private Page home() {
		return ClientDiplomacyState.localFaction() == null ? Page.JOIN : Page.OVERVIEW;
	}

	@Override
	protected void init() {
		super.init();

		Faction local = ClientDiplomacyState.localFaction();

		// Fall back to a fitting page when the current one no longer matches the local state.
		if (page != Page.EMPIRES && page != Page.FORM && page != Page.ANNOUNCE) {
			// Losing the faction forces JOIN from OVERVIEW, RELATION or JOIN, and having one moves
			// a stale JOIN page on to OVERVIEW.
			if (local == null) {
				page = Page.JOIN;
			} else if (page == Page.JOIN) {
				page = Page.OVERVIEW;
			}

			// RELATION needs a faction other than our own; a missing or self target falls back to
			// the overview.
			if (page == Page.RELATION && (target == null || target == local)) {
				page = Page.OVERVIEW;
			}
		}

		// An empire that has disappeared from the list cannot be edited, so the form falls back to
		// the list; a founding form, where editing is null, is kept.
		if (page == Page.FORM && editing != null && !ClientDiplomacyState.empires().contains(editing)) {
			page = Page.EMPIRES;
		}

		// Some builders redirect by calling goTo, which rebuilds again and re-enters init with the
		// new page.
		switch (page) {
			case JOIN -> buildJoinPage();
			case OVERVIEW -> buildOverviewPage(local);
			case RELATION -> buildRelationPage(local, target);
			case EMPIRES -> buildEmpiresPage();
			case FORM -> buildFormPage();
			case ANNOUNCE -> buildAnnouncePage(local);
		}
	}

	private void goTo(Page destination, Faction with) {
		// rebuildWidgets clears the screen's widgets and reruns init, so the fields set here
		// decide what the rebuilt page shows.
		page = destination;
		target = with;
		rebuildWidgets();
	}

	// --- pages ----------------------------------------------------------------------------

	private void buildJoinPage() {
		int centerX = width / 2;
		int y = bodyTop();

		label(Component.translatable("casusbelli.gui.choose_empire").withStyle(ChatFormatting.GRAY), centerX, y);
		y += 20;

		for (Faction faction : ClientDiplomacyState.empires()) {
			// Each join button sends the empire's team name and closes the screen; the right home
			// page is chosen the next time the tab opens.
			addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.join", faction.displayName())
					.withStyle(faction.color()), button -> {
				PacketDistributor.sendToServer(new JoinTeamPayload(faction.teamName()));
				onClose();
			}).bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build());
			y += ROW_SPACING;
		}

		// The empires entry sits 4 pixels below the last join button, or directly below the label
		// when there are no empires.
		addEmpiresEntry(centerX, y + 4);
	}

	/** The treaty currently on offer to {@code faction}, if any. Returns the y below it. */
	private int addTreatyBanner(int centerX, int y, Faction faction) {
		// With no treaty on offer the banner takes no space and y comes back unchanged.
		DiplomacySyncPayload.TreatyView treaty = ClientDiplomacyState.treatyFor(faction);
		if (treaty == null) {
			return y;
		}

		// An unknown type or proposer name leaves an empty component in that slot of the message
		// rather than failing.
		RequestType type = RequestType.byName(treaty.type());
		Faction proposer = Faction.parse(treaty.proposer());
		// Whether our faction id is among the signatures decides which of three endings the banner
		// gets: waiting list, leader note or sign buttons.
		boolean signed = treaty.signed().contains(faction.id());

		// The last two arguments give progress, e.g. 2 signed out of 3 participants.
		wideLabel(Component.translatable("casusbelli.gui.treaty_offered",
				proposer == null ? Component.empty() : proposer.coloredName(),
				type == null ? Component.empty() : type.display(),
				treaty.signed().size(), treaty.participants().size()).withStyle(ChatFormatting.AQUA), centerX, y);
		y += LINE_SPACING;

		if (!treaty.terms().isBlank()) {
			wideLabel(Component.translatable("casusbelli.gui.request_terms",
					Component.literal(treaty.terms()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY), centerX, y);
			y += LINE_SPACING;
		}

		if (signed) {
			// Already signed: list the participants whose ids are still missing from the
			// signatures.
			List<Faction> waiting = new ArrayList<>();
			for (Faction other : ClientDiplomacyState.resolve(treaty.participants())) {
				if (!treaty.signed().contains(other.id())) {
					waiting.add(other);
				}
			}

			wideLabel(Component.translatable("casusbelli.gui.treaty_waiting", joinedNames(waiting))
					.withStyle(ChatFormatting.DARK_GRAY), centerX, y);
			// The 2 extra pixels separate the banner from the relation rows below.
			return y + LINE_SPACING + 2;
		}

		if (!ClientDiplomacyState.localIsLeader()) {
			wideLabel(Component.translatable("casusbelli.gui.treaty_leader_signs").withStyle(ChatFormatting.DARK_GRAY), centerX, y);
			return y + LINE_SPACING + 2;
		}

		// Only a leader who has not signed yet sees the pair of 96-wide buttons, the left one
		// starting at the body's left edge and the right one 4 pixels right of centre; both
		// actions go without a target or argument.
		addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.treaty_sign")
						.withStyle(ChatFormatting.GREEN), button -> sendAction("signtreaty", null, ""))
				.bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).build());
		addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.treaty_refuse")
						.withStyle(ChatFormatting.RED), button -> sendAction("rejecttreaty", null, ""))
				.bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build());
		return y + ROW_SPACING + 2;
	}

	/** The way to reach the Empires page, shown only to those who may manage or edit an empire. */
	private int addEmpiresEntry(int centerX, int y) {
		// The entry appears if the player may manage empires in general or may edit their own.
		boolean manages = ClientDiplomacyState.mayManageEmpires();
		Faction own = ClientDiplomacyState.localFaction();
		boolean editsOwn = own != null && ClientDiplomacyState.mayEditEmpire(own);

		if (!manages && !editsOwn) {
			return y;
		}

		// canFound only picks the label; the empires page checks management and capacity again
		// itself.
		boolean canFound = manages && !ClientDiplomacyState.empiresFull();

		addRenderableWidget(CasusBelliButton.of(
						Component.translatable(canFound ? "casusbelli.empire.found_or_edit" : "casusbelli.empire.edit_existing")
								.withStyle(ChatFormatting.GRAY),
						button -> goTo(Page.EMPIRES, null))
				.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
		return y + ROW_SPACING;
	}

	private void buildOverviewPage(Faction faction) {
		// Without a faction the join content is drawn while page stays OVERVIEW.
		if (faction == null) {
			buildJoinPage();
			return;
		}

		int centerX = width / 2;
		int y = bodyTop();
		boolean leads = ClientDiplomacyState.localIsLeader();

		// The relation rows share whatever is left between the treaty banner and the actions row.
		int actionsY = bodyBottom() - WIDGET_HEIGHT;

		String leader = ClientDiplomacyState.leader(faction);
		label(Component.translatable("casusbelli.gui.leader",
				leader == null ? Component.translatable("casusbelli.gui.no_leader") : Component.literal(leader))
				.withStyle(ChatFormatting.GRAY), centerX, y);
		y += 18;

		y = addTreatyBanner(centerX, y, faction);

		List<Faction> others = ClientDiplomacyState.othersOf(faction);
		int available = actionsY - 4 - y;
		// Rows share the remaining height, e.g. 100 pixels for 5 rows gives 20 each, capped at
		// ROW_SPACING and never below WIDGET_HEIGHT; rows that still overflow are clamped to the
		// slot just above the actions row.
		int spacing = others.isEmpty() ? ROW_SPACING : Math.max(WIDGET_HEIGHT, Math.min(ROW_SPACING, available / others.size()));

		// Each row: faction, state, and a marker when an offer awaits our answer.
		for (Faction other : others) {
			DiplomaticState state = ClientDiplomacyState.state(faction, other);
			DiplomacySyncPayload.Offer offer = ClientDiplomacyState.offer(faction, other);
			// An offer that our faction did not make is one waiting for our answer.
			boolean awaitingUs = offer != null && offer.from() != faction;

			Component label = Component.empty()
					.append(other.coloredName())
					.append(Component.literal("  "))
					.append(state.display())
					.append(awaitingUs ? Component.literal("  ")
							.append(Component.translatable("casusbelli.gui.offer_waiting").withStyle(ChatFormatting.YELLOW)) : Component.empty());

			// Only leaders can open a relation: the row is inactive for others, and the handler
			// checks leads as well.
			CasusBelliButton row = CasusBelliButton.of(label, button -> { if (leads) goTo(Page.RELATION, other); })
					.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, actionsY - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT)
					.build();
			row.active = leads;
			addRenderableWidget(row);
			y += spacing;
		}

		addOverviewActions(centerX, actionsY, faction, leads);
	}

	/** The management row: editing (when there is something to edit), announcing, abandoning. */
	private void addOverviewActions(int centerX, int y, Faction faction, boolean leads) {
		// Labels and actions are parallel lists, paired by index when the buttons are laid out.
		List<Component> labels = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();

		boolean manages = ClientDiplomacyState.mayManageEmpires();
		if (manages || ClientDiplomacyState.mayEditEmpire(faction)) {
			boolean canFound = manages && !ClientDiplomacyState.empiresFull();
			labels.add(Component.translatable(canFound ? "casusbelli.gui.empires_short" : "casusbelli.gui.empires_edit_short")
					.withStyle(ChatFormatting.GRAY));
			actions.add(() -> goTo(Page.EMPIRES, null));
		}

		if (leads) {
			labels.add(Component.translatable("casusbelli.gui.announce_short").withStyle(ChatFormatting.GOLD));
			actions.add(() -> goTo(Page.ANNOUNCE, null));
		}

		// Leaving is always present and always last, which is why the last button gets the danger
		// style.
		labels.add(Component.translatable("casusbelli.gui.leave_short").withStyle(ChatFormatting.RED));
		actions.add(() -> {
			PacketDistributor.sendToServer(LeaveTeamPayload.INSTANCE);
			onClose();
		});

		// Buttons split a width of at least 200 evenly, e.g. 3 buttons over 200 give (200 - 8) / 3
		// = 64 each, at offsets 0, 68 and 136 from the left edge.
		int total = Math.max(200, panelWidth() - 24);
		int gap = 4;
		int each = (total - gap * (labels.size() - 1)) / labels.size();
		int left = centerX - total / 2;

		for (int i = 0; i < labels.size(); i++) {
			Runnable action = actions.get(i);
			CasusBelliButton.Builder builder = CasusBelliButton.of(labels.get(i), b -> action.run())
					.bounds(left + i * (each + gap), y, each, WIDGET_HEIGHT);
			if (i == labels.size() - 1) {
				builder.danger();
			}
			addRenderableWidget(builder.build());
		}
	}

	private void buildRelationPage(Faction faction, Faction other) {
		// The relation page needs both factions and leadership; otherwise it redirects to the
		// overview, which rebuilds immediately.
		if (faction == null || other == null || !ClientDiplomacyState.localIsLeader()) {
			goTo(Page.OVERVIEW, null);
			return;
		}

		int centerX = width / 2;
		int y = bodyTop();
		DiplomaticState state = ClientDiplomacyState.state(faction, other);

		wideLabel(Component.empty().append(other.loudName())
				.append(Component.literal("  ")).append(state.display()), centerX, y);
		y += 16;

		DiplomacySyncPayload.Offer offer = ClientDiplomacyState.offer(faction, other);
		// An offer from the other side gets answer buttons, while our own pending offer only gets
		// a waiting note.
		if (offer != null && offer.from() != faction) {
			y = buildIncomingOffer(centerX, y, other, offer);
		} else if (offer != null) {
			RequestType type = RequestType.byName(offer.type());
			wideLabel(Component.translatable("casusbelli.gui.awaiting_answer",
					type == null ? Component.empty() : type.display()).withStyle(ChatFormatting.GRAY), centerX, y);
			y += 16;
		}

		Component hint = Component.translatable("casusbelli.gui.argument_hint");
		// One shared argument box feeds every action built with usesArgument, limited to the
		// length the payload allows.
		EditBox argumentBox = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, hint);
		argumentBox.setMaxLength(DiplomacyActionPayload.MAX_ARGUMENT_LENGTH);
		argumentBox.setHint(hint.copy().withStyle(ChatFormatting.DARK_GRAY));
		argumentBox.setValue(argumentText);
		argumentBox.setResponder(text -> argumentText = text);
		addRenderableWidget(argumentBox);
		y += ROW_SPACING;

		// Allied relations offer only trade, calls to arms and breaking the alliance; returning
		// skips every non-allied action below.
		if (state.isAllied()) {
			y = addAction(centerX, y, "casusbelli.gui.trade", "tradeagreement", other, true, false);
			y = addCallToArmsButtons(centerX, y, faction, other);
			addAction(centerX, y, "casusbelli.gui.break_alliance", "breakalliance", other, false, true);
			return;
		}

		// Condemning is offered in every non-allied state and carries the argument text.
		y = addAction(centerX, y, "casusbelli.gui.condemn", "condemn", other, true, false);

		if (state.isAtWar()) {
			// Ceasefires and peace are requested, not imposed.
			y = addAction(centerX, y, "casusbelli.gui.request_ceasefire", "requestceasefire", other, false, false);
			y = addAction(centerX, y, "casusbelli.gui.request_peace", "requestpeacetreaty", other, false, false);
		} else {
			y = addAction(centerX, y, "casusbelli.gui.trade", "tradeagreement", other, true, false);
			// An alliance can only be proposed from PAZ, and only when canAlly allows it for the
			// pair.
			if (state == DiplomaticState.PAZ && ClientDiplomacyState.canAlly(faction, other)) {
				y = addAction(centerX, y, "casusbelli.gui.propose_alliance", "alliance", other, true, false);
			}
		}

		// Steps towards war are marked as dangerous.
		if (state == DiplomaticState.TENSO) {
			y = addAction(centerX, y, "casusbelli.gui.prepare_war", "preparewar", other, false, true);
		}
		// War can be declared once it is imminent, or from any non-war state while our faction
		// already fights someone else.
		if (state == DiplomaticState.GUERRA_IMINENTE || (!state.isAtWar() && ClientDiplomacyState.atWarWithAnyone(faction))) {
			addAction(centerX, y, "casusbelli.gui.declare_war", "declarewar", other, false, true);
		}
	}

	/** Calls to arms only make sense while we are at war with someone the ally is not fighting. */
	private int addCallToArmsButtons(int centerX, int y, Faction faction, Faction ally) {
		// While an offer is recorded between us and the ally, no new call to arms is offered.
		if (ClientDiplomacyState.offer(faction, ally) != null) {
			return y;
		}

		// Our enemies that the ally neither fights nor is allied with, grouped by their alliances:
		// one call-to-arms button per bloc.
		List<List<Faction>> blocs = new ArrayList<>();
		// Each qualifying enemy joins the first bloc holding a member allied to it, else starts a
		// new one; e.g. enemies A, B, C with only A allied to C give blocs [A, C] and [B].
		for (Faction enemy : ClientDiplomacyState.othersOf(faction)) {
			if (enemy == ally || !ClientDiplomacyState.state(faction, enemy).isAtWar()) {
				continue;
			}
			DiplomaticState theirs = ClientDiplomacyState.state(ally, enemy);
			if (theirs.isAtWar() || theirs.isAllied()) {
				continue;
			}

			List<Faction> bloc = null;
			for (List<Faction> candidate : blocs) {
				for (Faction member : candidate) {
					if (ClientDiplomacyState.state(member, enemy).isAllied()) {
						bloc = candidate;
						break;
					}
				}
				if (bloc != null) {
					break;
				}
			}
			if (bloc == null) {
				bloc = new ArrayList<>();
				blocs.add(bloc);
			}
			bloc.add(enemy);
		}

		for (List<Faction> bloc : blocs) {
			// Each bloc gets its own button, which sends the ally as target and the bloc's ids as
			// the argument.
			addRenderableWidget(CasusBelliButton.of(
							Component.translatable("casusbelli.gui.call_ally", ally.displayName(), joinedNames(bloc)),
							button -> sendAction("callally", ally, idsOf(bloc)))
					.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
			y += ROW_SPACING;
		}
		return y;
	}

	/**
	 * Joins coloured names with ", "; an empty list yields an empty component, and copy() gives a
	 * mutable component to append to.
	 */
	private static Component joinedNames(List<Faction> factions) {
		Component out = Component.empty();
		for (int i = 0; i < factions.size(); i++) {
			out = out.copy()
					.append(i > 0 ? Component.literal(", ") : Component.empty())
					.append(factions.get(i).coloredName());
		}
		return out;
	}

	/**
	 * Comma-separated ids with no trailing comma, e.g. "a,b"; an empty list gives "".
	 * buildIncomingOffer splits on the same comma.
	 */
	private static String idsOf(List<Faction> factions) {
		StringBuilder out = new StringBuilder();
		for (Faction faction : factions) {
			if (out.length() > 0) {
				out.append(',');
			}
			out.append(faction.id());
		}
		return out.toString();
	}

	/** The offer waiting for an answer from us. Returns the y right after the buttons. */
	private int buildIncomingOffer(int centerX, int y, Faction other, DiplomacySyncPayload.Offer offer) {
		// Terms mean different things by type: JOIN_WAR lists enemy ids, CALL_TO_ARMS holds one
		// aggressor id, and other types carry free text.
		RequestType type = RequestType.byName(offer.type());
		boolean call = type == RequestType.CALL_TO_ARMS;
		boolean join = type == RequestType.JOIN_WAR;

		if (join) {
			List<Faction> enemies = new ArrayList<>();
			// Ids are trimmed, and unparseable ones or repeats are dropped, e.g. "x, y,x" yields x
			// and y.
			for (String id : offer.terms().split(",")) {
				Faction enemy = Faction.parse(id.trim());
				if (enemy != null && !enemies.contains(enemy)) {
					enemies.add(enemy);
				}
			}

			wideLabel(Component.translatable("casusbelli.gui.join_war",
					other.coloredName(), joinedNames(enemies)).withStyle(ChatFormatting.GOLD), centerX, y);
			y += LINE_SPACING;
			wideLabel(Component.translatable("casusbelli.gui.join_war_hint").withStyle(ChatFormatting.DARK_GRAY), centerX, y);
			y += LINE_SPACING;
		} else if (call) {
			// An unparseable aggressor leaves an empty slot in the message.
			Faction aggressor = Faction.parse(offer.terms());

			wideLabel(Component.translatable("casusbelli.gui.call_to_arms", other.coloredName(),
					aggressor == null ? Component.empty() : aggressor.coloredName()).withStyle(ChatFormatting.GOLD), centerX, y);
			y += LINE_SPACING;
			wideLabel(Component.translatable("casusbelli.gui.call_to_arms_hint").withStyle(ChatFormatting.DARK_GRAY), centerX, y);
			y += LINE_SPACING;
		} else {
			wideLabel(Component.translatable("casusbelli.gui.they_request", other.coloredName(),
					type == null ? Component.empty() : type.display()), centerX, y);
			y += LINE_SPACING;

			if (!offer.terms().isBlank()) {
				wideLabel(Component.translatable("casusbelli.gui.request_terms",
						Component.literal(offer.terms()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY), centerX, y);
				y += LINE_SPACING;
			}
		}

		// The wording changes for war calls, but both kinds send acceptrequest or rejectrequest
		// with only the other faction as target.
		addRenderableWidget(CasusBelliButton.of(
						Component.translatable(call || join ? "casusbelli.gui.honour" : "casusbelli.gui.accept").withStyle(ChatFormatting.GREEN),
						button -> sendAction("acceptrequest", other, ""))
				.bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).build());
		addRenderableWidget(CasusBelliButton.of(
						Component.translatable(call || join ? "casusbelli.gui.forsake" : "casusbelli.gui.reject").withStyle(ChatFormatting.RED),
						button -> sendAction("rejectrequest", other, ""))
				.bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build());
		return y + ROW_SPACING + 2;
	}

	private int addAction(int centerX, int y, String labelKey, String action, Faction against, boolean usesArgument, boolean danger) {
		// The argument is read when the button is pressed, so it is whatever is typed in the box
		// by then; the button is clamped into the body, but the returned y is not.
		CasusBelliButton.Builder builder = CasusBelliButton.of(
						Component.translatable(labelKey),
						button -> sendAction(action, against, usesArgument ? argumentText : ""))
				.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT);

		if (danger) {
			builder.danger();
		}
		addRenderableWidget(builder.build());
		return y + ROW_SPACING;
	}

	private void buildAnnouncePage(Faction faction) {
		// Announcing requires membership and leadership; anyone else is sent to their home page.
		if (faction == null || !ClientDiplomacyState.localIsLeader()) {
			goTo(home(), null);
			return;
		}

		int centerX = width / 2;
		int y = bodyTop();

		wideLabel(Component.translatable("casusbelli.gui.announce_as", faction.coloredName()), centerX, y);
		y += 16;
		wideLabel(Component.translatable("casusbelli.gui.announce_hint").withStyle(ChatFormatting.DARK_GRAY), centerX, y);
		y += 16;

		Component hint = Component.translatable("casusbelli.gui.announce_box");
		EditBox box = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, hint);
		box.setMaxLength(DiplomacyActionPayload.MAX_ARGUMENT_LENGTH);
		box.setHint(hint.copy().withStyle(ChatFormatting.DARK_GRAY));
		box.setValue(announceText);
		box.setResponder(text -> announceText = text);
		addRenderableWidget(box);
		y += 26;

		addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.announce_send").withStyle(ChatFormatting.GREEN),
				button -> {
					// Blank text is not sent, and the text is trimmed before sending; sendAction
					// also closes the screen.
					if (!announceText.isBlank()) {
						sendAction("announce", null, announceText.trim());
						announceText = "";
					}
				}).bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());

		// The announcement box takes keyboard focus as soon as the page opens.
		setInitialFocus(box);
	}

	// --- empires page ---------------------------------------------------------------------

	private void buildEmpiresPage() {
		int centerX = width / 2;
		int y = bodyTop();
		List<Faction> empires = ClientDiplomacyState.empires();

		// Shows how many empires exist out of the configured maximum.
		wideLabel(Component.translatable("casusbelli.empire.count", empires.size(), ClientDiplomacyState.maxEmpires())
				.withStyle(ChatFormatting.GRAY), centerX, y);
		y += 18;

		for (Faction faction : empires) {
			boolean editable = ClientDiplomacyState.mayEditEmpire(faction);
			// Rows are pressable only for empires the player may edit, and pressing one opens the
			// form prefilled.
			CasusBelliButton row = CasusBelliButton.of(Component.empty()
							.append(faction.coloredName())
							.append(Component.literal("  " + faction.prefix().trim()).withStyle(ChatFormatting.DARK_GRAY)),
					button -> openForm(faction)).bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build();
			row.active = editable;
			addRenderableWidget(row);
			y += ROW_SPACING;
		}

		y += 4;

		// Only empire managers may found new empires.
		if (!ClientDiplomacyState.mayManageEmpires()) {
			return;
		}

		// At capacity, a hint replaces the found button, clamped to 10 pixels above the body's
		// bottom.
		if (ClientDiplomacyState.empiresFull()) {
			wideLabel(Component.translatable("casusbelli.empire.full_hint", ClientDiplomacyState.maxEmpires())
					.withStyle(ChatFormatting.DARK_GRAY), centerX, Math.min(y, bodyBottom() - 10));
			return;
		}

		addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.empire.found").withStyle(ChatFormatting.GREEN),
				button -> openForm(null)).bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
	}

	private void openForm(Faction faction) {
		editing = faction;
		formError = Component.empty();
		confirmingDissolve = false;

		String configured = faction == null ? "" : faction.configuredName();
		// A configured name equal to the default marker leaves the box empty, so the hint showing
		// the display name appears instead.
		formName = configured.equals(Faction.DEFAULT_NAME_MARKER) ? "" : configured;
		formTag = faction == null ? "" : faction.prefix().trim();
		// Defaults to the first palette entry when the empire's colour is not in COLORS.
		formColorIndex = 0;

		if (faction != null) {
			for (int i = 0; i < COLORS.length; i++) {
				if (COLORS[i] == faction.color()) {
					formColorIndex = i;
					break;
				}
			}
		}

		goTo(Page.FORM, null);
	}

	private void buildFormPage() {
		int centerX = width / 2;
		int y = bodyTop();

		wideLabel(editing == null
				? Component.translatable("casusbelli.empire.found").withStyle(ChatFormatting.GOLD)
				: Component.translatable("casusbelli.empire.editing", editing.coloredName()), centerX, y);
		y += 16;

		// When editing, an empty name box shows the empire's current display name as its hint.
		Component nameHint = editing == null ? Component.translatable("casusbelli.empire.name") : editing.displayName();
		EditBox nameInput = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, nameHint);
		nameInput.setMaxLength(Faction.MAX_NAME_LENGTH);
		nameInput.setHint(nameHint.copy().withStyle(ChatFormatting.DARK_GRAY));
		nameInput.setValue(formName);
		nameInput.setResponder(text -> formName = text);
		addRenderableWidget(nameInput);
		y += ROW_SPACING;

		Component tagHint = Component.translatable("casusbelli.empire.tag");
		EditBox tagInput = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, tagHint);
		tagInput.setMaxLength(Faction.MAX_TAG_LENGTH);
		tagInput.setHint(tagHint.copy().withStyle(ChatFormatting.DARK_GRAY));
		tagInput.setValue(formTag);
		tagInput.setResponder(text -> formTag = text);
		addRenderableWidget(tagInput);
		y += ROW_SPACING;

		wideLabel(Component.translatable("casusbelli.empire.tag_hint").withStyle(ChatFormatting.DARK_GRAY), centerX, y);
		y += LINE_SPACING;

		addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.empire.color")
						.append(Component.literal("  \u25a0").withStyle(COLORS[formColorIndex])), button -> {
					// Cycling wraps around, e.g. from the last entry back to index 0; the rebuild
					// keeps typed text because it lives in the fields.
					formColorIndex = (formColorIndex + 1) % COLORS.length;
					rebuildWidgets();
				}).bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build());
		y += ROW_SPACING;

		// The error line only takes space while there is an error to show.
		if (!formError.getString().isEmpty()) {
			wideLabel(formError, centerX, y);
			y += LINE_SPACING;
		}

		addRenderableWidget(CasusBelliButton.of(
						Component.translatable(editing == null ? "casusbelli.empire.submit_found" : "casusbelli.empire.submit_save")
								.withStyle(ChatFormatting.GREEN),
						button -> submitForm())
				.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
		y += ROW_SPACING;

		// Dissolving asks for a second press to confirm, and only while more than two empires remain.
		if (editing != null && ClientDiplomacyState.mayManageEmpires() && ClientDiplomacyState.empires().size() > 2) {
			addRenderableWidget(CasusBelliButton.of(Component.translatable(confirmingDissolve
									? "casusbelli.empire.dissolve_confirm" : "casusbelli.empire.dissolve", editing.displayName())
							.withStyle(ChatFormatting.RED),
					button -> {
						// The first press only relabels the button to ask for confirmation; the
						// second sends DISSOLVE with the empire id and empty fields, then closes.
						if (!confirmingDissolve) {
							confirmingDissolve = true;
							rebuildWidgets();
							return;
						}

						PacketDistributor.sendToServer(new EmpireEditPayload(EmpireEditPayload.Action.DISSOLVE,
								editing.id(), "", "", ""));
						onClose();
					})
					.bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT)
					.danger()
					.build());
		}

		setInitialFocus(nameInput);
	}

	private void submitForm() {
		// An empty name is refused only when founding; an edit is sent even with an empty name.
		String name = formName.trim();
		if (name.isEmpty() && editing == null) {
			formError = Component.translatable("casusbelli.empire.error.needs_name").withStyle(ChatFormatting.RED);
			rebuildWidgets();
			return;
		}

		// Founding sends CREATE with an empty id, editing sends EDIT with the empire's id; the
		// colour goes by its ChatFormatting name and the tag trimmed.
		PacketDistributor.sendToServer(new EmpireEditPayload(
				editing == null ? EmpireEditPayload.Action.CREATE : EmpireEditPayload.Action.EDIT,
				editing == null ? "" : editing.id(),
				name,
				COLORS[formColorIndex].getName(),
				formTag.trim()));
		// The form returns to the list at once, without waiting for a reply from the server.
		goTo(Page.EMPIRES, null);
	}

	private void sendAction(String action, Faction against, String argument) {
		Faction faction = ClientDiplomacyState.localFaction();
		// Without a local faction nothing is sent, and the screen stays open with the draft
		// untouched.
		if (faction == null) {
			return;
		}

		// Our team name is always the sender; a null target becomes an empty string.
		PacketDistributor.sendToServer(new DiplomacyActionPayload(
				action,
				faction.teamName(),
				against == null ? "" : against.teamName(),
				argument));

		argumentText = "";
		onClose();
	}
}
