package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Um império registrado no mod, definido por uma linha de {@code empires.list} no formato
 * {@code id|nome|cor|prefixo}.
 *
 * <p>{@code empires.max_empires} limita quantos impérios a lista pode ter.
 */
public final class Faction {

    /** Fallback quando a config ainda não existe. */
    public static final String DEFAULT_WEST = "west|(default)|red|[WRE] ";
    public static final String DEFAULT_EAST = "east|(default)|dark_purple|[BZE] ";

    /** Exemplos de definição. */
    public static final String EXAMPLE_GAUL = "gaul|Gallic Empire|dark_green|[GAL] ";
    public static final String EXAMPLE_PALMYRA = "palmyra|Palmyrene Empire|gold|[PAL] ";
    public static final String DEFAULT_NAME_MARKER = "(default)";

    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_TAG_LENGTH = 8;

    /** Impérios padrão cujo nome vem da tradução do mod. */
    private static final Map<String, String> BUILT_IN_NAME_KEYS = Map.of(
            "west", "casusbelli.faction.west",
            "east", "casusbelli.faction.east");

    /** Uma instância por id, reaproveitada sempre que a definição é relida. */
    private static final Map<String, Faction> INTERNED = new ConcurrentHashMap<>();

    /** Impérios recebidos pelo último sync remoto, keyados pelo id. {@link #byId} cai aqui quando o id
     * não está na lista local. */
    private static final Map<String, Faction> REMOTE = new ConcurrentHashMap<>();

    /** Cache da lista de impérios; refeito quando as definições da config mudam. */
    private static volatile List<Faction> cached;
    private static volatile List<String> cachedSource;
    private static volatile int cachedMax;

    /** Identificador textual durável: "west", "gaul", "hre". */
    private final String id;

    /** Nome do scoreboard Team ("West", "Gaul", "Hre"). */
    private final String teamName;

    private volatile String configuredName = "";

    /** Cor de chat do império. */
    private volatile ChatFormatting color = ChatFormatting.WHITE;

    private volatile String prefix = "";

    private Faction(String id) {
        this.id = id;
        // Capitaliza a primeira letra, o resto não mexemos ("western" -> "Western").
        this.teamName = id.isEmpty() ? id : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /** Impérios definidos na config, na ordem da lista. Nunca vazia: sem definições válidas, volta aos dois padrão. */
    public static List<Faction> all() {
        List<String> raw;
        try {
            // Cópia da lista da config, comparada e guardada como versão do cache.
            raw = new ArrayList<>(CasusBelliConfig.empireDefinitions());
        } catch (RuntimeException notLoadedYet) {
            // Cedo demais na inicialização: voltamos um default em vez de quebrar o jogo.
            raw = new ArrayList<>(List.of(DEFAULT_WEST, DEFAULT_EAST));
        }
        // Só reconstrói quando as definições ou o limite (max_empires) mudaram.
        List<Faction> current = cached;
        // Compares content, not identity, so an equal but freshly loaded list reuses the cached
        // factions.
        if (current != null && raw.equals(cachedSource) && maxEmpires() == cachedMax) {
            return current;
        }
        List<Faction> built = build(raw);
        cachedSource = List.copyOf(raw);
        cachedMax = maxEmpires();
        cached = built;
        return built;
    }

    /** Alias: quantos impérios estão de fato ativos agora. */
    public static List<Faction> active() {
        return all();
    }

    /** Alias de {@link #all}: lista atual de impérios. */
    public static List<Faction> values() {
        return all();
    }

    private static List<Faction> build(List<String> raw) {
        Map<String, Faction> seen = new LinkedHashMap<>();
        int max = maxEmpires();
        for (String line : raw) {
            // Entries beyond the limit are dropped with a warning, even valid ones; with a limit
            // of 4, a fifth line and everything after it are ignored.
            if (seen.size() >= max) {
                CasusBelliMod.LOGGER.warn(
                        "empires.list has more entries than empires.max_empires ({}); '{}' and anything after it are ignored.",
                        max, line);
                break;
            }
            // The first occurrence of an id wins; the duplicate is skipped before parsing, so it
            // cannot overwrite the shared instance's name, color and prefix.
            String id = line == null ? "" : normaliseId(line.split("\\|", -1)[0]);
            if (seen.containsKey(id)) {
                CasusBelliMod.LOGGER.warn("empires.list names '{}' twice; the second is ignored.", id);
                continue;
            }
            Faction parsed = parseDefinition(line);
            if (parsed == null) {
                continue;
            }
            seen.put(parsed.id, parsed);
        }
        // Lista vazia (ou só lixo) volta aos dois impérios padrão.
        if (seen.isEmpty()) {
            CasusBelliMod.LOGGER.warn("empires.list is empty or unusable; falling back to two.");
            for (String fallback : List.of(DEFAULT_WEST, DEFAULT_EAST)) {
                Faction parsed = parseDefinition(fallback);
                if (parsed != null) {
                    seen.put(parsed.id, parsed);
                }
            }
        }
        return List.copyOf(seen.values());
    }

    /**
     * Interpreta UMA definição com o mesmo parser de {@link #all}, sem gravá-la na lista local.
     */
    public static Faction define(String line) {
        return parseDefinition(line);
    }

    /** SUBSTITUI o cache remoto pelas definições recebidas; ids que não vieram são descartados. */
    public static List<Faction> applyRemote(List<String> definitions) {
        Map<String, Faction> fresh = new LinkedHashMap<>();
        for (String line : definitions) {
            Faction parsed = parseDefinition(line);
            if (parsed != null) {
                fresh.put(parsed.id, parsed);
            }
        }
        // SUBSTITUI, não acumula.
        REMOTE.keySet().retainAll(fresh.keySet());
        REMOTE.putAll(fresh);
        return List.copyOf(fresh.values());
    }

    public static void clearRemote() {
        REMOTE.clear();
        // A remote definition may have overwritten a local empire's shared instance, so the local
        // list is parsed again.
        cached = null;
    }

    /** Uma linha: {@code id|nome|cor|prefixo}. Campos ausentes ficam vazios; cor inválida vira branco. */
    private static Faction parseDefinition(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so "id|name||" still yields four parts.
        String[] parts = line.split("\\|", -1);
        String id = normaliseId(parts[0]);
        if (id.isEmpty()) {
            CasusBelliMod.LOGGER.warn("Ignoring empire '{}': it has no id.", line);
            return null;
        }
        Faction faction = INTERNED.computeIfAbsent(id, Faction::new);
        faction.configuredName = parts.length > 1 ? parts[1].trim() : "";
        ChatFormatting color = parts.length > 2
                ? ChatFormatting.getByName(parts[2].trim().toLowerCase(Locale.ROOT)) : null;
        faction.color = color != null && color.isColor() ? color : ChatFormatting.WHITE;
        // The prefix is kept untrimmed, which preserves its trailing space.
        faction.prefix = parts.length > 3 ? parts[3] : "";
        return faction;
    }

    private static String normaliseId(String raw) {
        // Sem "|", o separador da definição, e sem espaços.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
                .replace("|", "").replace(" ", "");
    }

    private static int maxEmpires() {
        try {
            return Math.max(1, CasusBelliConfig.maxEmpires());
        } catch (RuntimeException notLoadedYet) {
            // Used when the config is not loaded yet; the configured value is clamped to at least
            // 1.
            return 4;
        }
    }

    /**
     * Deriva um id do nome: só letras e dígitos ASCII em minúsculas, no máximo 16.
     */
    public static String idFromName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            // Only ASCII letters and digits survive, so "Ελλάς" yields an empty id and create
            // rejects it.
            if (Character.isLetterOrDigit(c) && c < 0x80) {
                out.append(c);
            }
            // Caps the id at 16 characters.
            if (out.length() >= 16) {
                break;
            }
        }
        return out.toString();
    }

    /** True se o id ainda não é usado. O criador exige isso; sem checar, recriar "gaul" sobrescreveria. */
    public static boolean idAvailable(String id) {
        // Normalised the same way as parsed ids, so "Gaul " counts as taken when "gaul" exists.
        String key = normaliseId(id);
        if (key.isEmpty()) {
            return false;
        }
        for (Faction faction : all()) {
            if (faction.id.equals(key)) {
                return false;
            }
        }
        return true;
    }

    /** Resolve pelo id na lista local; se não houver, no cache remoto. Não casa nome exibido. */
    public static Faction byId(String id) {
        String key = normaliseId(id);
        for (Faction faction : all()) {
            if (faction.id.equals(key)) {
                return faction;
            }
        }
        // Ids absent locally may still resolve to a remote faction, which enabled() reports as
        // false.
        return REMOTE.get(key);
    }

    /** Resolve por id ou pelos apelidos dos dois impérios padrão. */
    public static Faction parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.trim();
        Faction byId = byId(s);
        if (byId != null) {
            return byId;
        }
        // The aliases only apply when no listed id matches first, and resolve to null if "west" or
        // "east" is not present.
        if (s.equalsIgnoreCase("ocidente") || s.equalsIgnoreCase("wre")
                || s.equalsIgnoreCase("WESTERN ROMAN EMPIRE")) {
            return byId("west");
        }
        if (s.equalsIgnoreCase("oriente") || s.equalsIgnoreCase("bze")
                || s.equalsIgnoreCase("BYZANTINE EMPIRE")) {
            return byId("east");
        }
        return null;
    }

    /** Como {@link #parse}, mas cai no primeiro império da lista em vez de nulo. */
    public static Faction parseOrFirst(String raw) {
        Faction faction = parse(raw);
        return faction != null ? faction : first();
    }

    /** Primeiro império da lista. Nunca nulo. */
    public static Faction first() {
        List<Faction> factions = all();
        // all() never returns empty, so the interned fallback is a guard only.
        return factions.isEmpty() ? INTERNED.computeIfAbsent("west", Faction::new) : factions.get(0);
    }

    public String id() {
        return id;
    }

    public String teamName() {
        return teamName;
    }

    /** Se este império está atualmente na lista configurada. */
    public boolean enabled() {
        return all().contains(this);
    }

    /** Nome bonito ("Western", "Gaul"). */
    public Component displayName() {
        // Império com nome customizado lê o nome dele; "(default)" e vazio usam a tradução ou o nome do time.
        String configured = configuredName;
        // Both blank and the "(default)" marker fall through to the translation key or the team
        // name.
        if (configured != null && !configured.isBlank() && !configured.equals(DEFAULT_NAME_MARKER)) {
            return Component.literal(configured.trim());
        }
        String key = BUILT_IN_NAME_KEYS.get(id);
        return key != null ? Component.translatable(key) : Component.literal(teamName);
    }

    /** {@link #displayName} com a cor do império já aplicada. */
    public Component coloredName() {
        return displayName().copy().withStyle(color);
    }

    /** Nome em negrito com a cor do império. */
    public Component loudName() {
        return displayName().copy().withStyle(color, ChatFormatting.BOLD);
    }

    /** Cor de chat do império. */
    public ChatFormatting color() {
        return color;
    }

    /** Prefixo do império exatamente como a config o guarda (geralmente já vem com o espaço). */
    public String prefix() {
        return prefix;
    }

    /** Nome GRAVADO, para a UI pré-preencher a edição. {@code "(default)"} aqui é o marcador de fábrica,
     * não um nome que a pessoa tenha digitado. */
    public String configuredName() {
        return configuredName == null ? "" : configuredName;
    }

    /** Linha de definição deste império, no formato da config. */
    public String definition() {
        // Blank configured names round-trip as empty, keeping the line parsable.
        return id + "|" + configuredName() + "|" + color.getName() + "|" + prefix;
    }

    /** Os impérios com quem este poderia negociar, já sem ele mesmo. */
    public List<Faction> others() {
        List<Faction> others = new ArrayList<>(all());
        others.remove(this);
        return others;
    }

    /** Resolve como {@link #parse}; senão, pelo nome exibido, desde que só um império case. */
    public static Faction parseUserInput(String raw) {
        // O id vence o nome exibido.
        Faction byId = parse(raw);
        if (byId != null) {
            return byId;
        }
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String typed = raw.trim();
        Faction match = null;
        for (Faction faction : all()) {
            if (faction.displayName().getString().equalsIgnoreCase(typed)) {
                // An ambiguous display name returns null rather than guessing between two empires.
                if (match != null) {
                    return null;
                }
                match = faction;
            }
        }
        return match;
    }

    public static List<String> suggestions() {
        List<String> out = new ArrayList<>();
        for (Faction faction : all()) {
            out.add(faction.teamName());
        }
        // Nome exibido só se for uma palavra só.
        for (Faction faction : all()) {
            String displayed = faction.displayName().getString();
            // Names with spaces are skipped since they would not parse as a single argument word.
            if (!displayed.isBlank() && !out.contains(displayed) && !displayed.contains(" ")) {
                out.add(displayed);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return id;
    }
}
