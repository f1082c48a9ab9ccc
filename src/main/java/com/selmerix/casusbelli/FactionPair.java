package com.selmerix.casusbelli;

import java.util.ArrayList;
import java.util.List;

/**
 * Um PAR distinto de impérios, em ordem canônica pelo id.
 *
 * <p>Com três ou mais impérios, cada par precisa da PRÓPRIA chave; senão duas relações
 * (A–B e A–C) colidiriam na mesma entrada.
 *
 * <p>Imutável e construído em ordem canônica: {@code (gaul, east)} e {@code (east, gaul)} são o MESMO
 * par.
 */
public record FactionPair(Faction low, Faction high) {

    /** Par canônico: o de id menor primeiro. Rejeita o par degenerado {@code (x, x)}. */
    public static FactionPair of(Faction first, Faction second) {
        if (first == null || second == null || first == second) {
            throw new IllegalArgumentException(
                    "A pair needs two different empires: " + first + ", " + second);
        }
        // Ordering by id string makes (gaul, east) and (east, gaul) the same record, so equality
        // and key() agree.
        return first.id().compareTo(second.id()) < 0
                ? new FactionPair(first, second)
                : new FactionPair(second, first);
    }

    /** Chave para o mapa de relações: {@code "low|high"}. {@code '|'} não entra em id de império. */
    public String key() {
        // Safe as a separator because normaliseId strips '|' from every id.
        return low.id() + "|" + high.id();
    }

    /** Recupera um par a partir da chave. {@code null} se malformado ou se um dos lados não existe. */
    public static FactionPair parse(String key) {
        if (key == null) {
            return null;
        }
        int split = key.indexOf('|');
        // A key starting with '|' or without one has no first side and is rejected.
        if (split <= 0) {
            return null;
        }
        // Sides go through Faction.parse, so aliases and remote ids also resolve here.
        Faction first = Faction.parse(key.substring(0, split));
        Faction second = Faction.parse(key.substring(split + 1));
        return first != null && second != null && first != second ? of(first, second) : null;
    }

    /** Se este par envolve o império dado. */
    public boolean has(Faction faction) {
        return low == faction || high == faction;
    }

    /** O outro lado do par, dado um dos dois. Para um império fora do par devolve {@code low}. */
    public Faction opposite(Faction faction) {
        // Callers must pass a member of the pair; any other faction gets low back.
        return faction == low ? high : low;
    }

    /** Se os DOIS lados ainda estão na lista configurada. */
    public boolean active() {
        return low.enabled() && high.enabled();
    }

    /** Todos os pares possíveis no momento, em ordem canônica e estável. Com n impérios, n(n-1)/2. */
    public static List<FactionPair> all() {
        List<Faction> factions = Faction.active();
        List<FactionPair> pairs = new ArrayList<>();
        for (int i = 0; i < factions.size(); i++) {
            for (int j = i + 1; j < factions.size(); j++) {
                // j starts past i, so each pair appears once and never with itself: four empires
                // give 6 pairs.
                pairs.add(of(factions.get(i), factions.get(j)));
            }
        }
        return pairs;
    }

    @Override
    public String toString() {
        return key();
    }
}
