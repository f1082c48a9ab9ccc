package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Faction reputation: it scales how many votes decide a faction's laws, and drifts
 * over time depending on whether the faction is at war.
 */
public final class ReputationSystem {
    private ReputationSystem() {}

    // ============ The vote-scaling formula ============

    /**
     * How many matching votes decide this faction's laws.
     *
     * <p>Every {@code reputation-per-vote} points of reputation <em>above</em> the starting
     * value take one vote off the base {@code votes-to-decide}; every as many points
     * <em>below</em> it add one. Worked out for base {@code 5}, {@code 10}/vote,
     * start {@code 50}:
     *
     * <pre>
     *   reputation 90 (+40) -> 5 - 4 = 1 vote
     *   reputation 50 ( 0)   -> 5               the base
     *   reputation 10 (-40) -> 5 + 4 = 9
     * </pre>
     *
     * <p>So: {@code votes = base - round((reputation - start) / reputation-per-vote)},
     * clamped into {@code [1, base + max-extra-votes]}.
     */
    public static int votesToDecide(MinecraftServer server, Faction faction) {
        int base = CasusBelliConfig.votesToDecide();
        int perVote = CasusBelliConfig.reputationPerVote();
        // When the reputation-per-vote setting is zero or less, scaling is turned off and the base
        // count always applies.
        if (perVote <= 0) return base;

        int delta =
                DiplomacyData.get(server).reputation(faction)
                        - CasusBelliConfig.startingReputation();
        // Math.round on a float rounds halves up. For example, with 10 per vote, a delta of +15
        // gives 2 and a delta of -15 gives -1.
        int votes = base - Math.round((float) delta / perVote);
        // The result is at least 1 even when the reputation is very high, and at most the base
        // plus the extra-votes limit.
        return Math.max(1, Math.min(base + CasusBelliConfig.maxExtraVotes(), votes));
    }

    /** "N matching votes decide..." with the faction's reputation - for chat lines. */
    public static Component votesNeededText(MinecraftServer server, Faction faction) {
        return Component.translatable(
                "casusbelli.law.votes_needed",
                votesToDecide(server, faction),
                DiplomacyData.get(server).reputation(faction)
        );
    }

    // ============ Reputation drift ============

    /**
     * Moves each active faction's reputation one step per interval:
     *
     * <ul>
     *   <li>at peace, below the starting value - it regenerates by one per decay interval.</li>
     *   <li>at peace, above the starting value - it decays by one per decay interval.</li>
     *   <li>at war - it loses one per war-weariness interval.</li>
     * </ul>
     */
    public static void tick(MinecraftServer server) {
        DiplomacyData data = DiplomacyData.get(server);
        long now = System.currentTimeMillis();

        for (Faction faction : Faction.active()) {
            boolean atWar = data.worstState(faction).isAtWar();
            long interval =
                    atWar
                            ? CasusBelliConfig.warWearinessIntervalMillis()
                            : CasusBelliConfig.reputationDecayIntervalMillis();
            // An interval of zero or less turns off drift for that state.
            if (interval <= 0L) continue;
            if (now - data.lastReputationTick(faction) < interval) continue;
            // The tick time is stored before the change, so a faction moves at most one step per
            // interval however long the server was idle.
            data.setLastReputationTick(faction, now);

            int before = data.reputation(faction);
            if (atWar) {
                data.addReputation(faction, -1);
                announceIfDiscredited(server, faction, before, data.reputation(faction));
            } else {
                int starting = CasusBelliConfig.startingReputation();
                // A faction at peace moves one step toward the starting value and stays there once
                // it arrives.
                if (before < starting) data.addReputation(faction, 1);
                else if (before > starting) data.addReputation(faction, -1);
            }
        }
    }

    /**
     * A fresh mandate starts from the starting reputation.
     * <p>
     * No-op when resetting on election is disabled, or the faction already is at the base.
     */
    public static void resetForNewGovernment(MinecraftServer server, Faction faction) {
        if (!CasusBelliConfig.resetReputationOnElection()) return;

        DiplomacyData data = DiplomacyData.get(server);
        int starting = CasusBelliConfig.startingReputation();
        if (data.reputation(faction) == starting) return;

        data.setReputation(faction, starting);
        // The drift clock restarts so the new government gets a full interval before any drift.
        data.setLastReputationTick(faction, System.currentTimeMillis());
        DiplomacyManager.broadcast(
                server,
                Component.translatable("casusbelli.reputation.reset", faction.loudName(), starting)
                        .withStyle(ChatFormatting.YELLOW)
        );
    }

    /**
     * Calls out a faction crossing the censure line downward ({@code before >= gate > after}).
     * <p>
     * Only the crossing is announced; a reputation already sitting below the line drops further in silence.
     */
    public static void announceIfDiscredited(
            MinecraftServer server,
            Faction faction,
            int before,
            int after
    ) {
        int gate = CasusBelliConfig.censureReputationGate();
        // The message is sent only when the reputation crosses the gate, going from at or above it
        // to below it.
        if (before < gate || after >= gate) return;

        DiplomacyManager.broadcast(
                server,
                Component.translatable("casusbelli.reputation.discredited", faction.loudName(), after)
                        .withStyle(ChatFormatting.RED)
        );
    }
}
