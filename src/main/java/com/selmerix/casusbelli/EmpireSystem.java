package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Criação, edição e dissolução de impérios em jogo.
 *
 * <p>Tudo escreve na lista {@code empires.list} do modconfig, mesmo mudando só a cor.
 *
 * <p>O império nasce sem líder.
 */
public final class EmpireSystem {

    private EmpireSystem() {
    }

    /** Pode criar e dissolver impérios: exige o nível de permissão configurado. */
    public static boolean mayManage(ServerPlayer player) {
        return player.hasPermissions(CasusBelliConfig.adminPermissionLevel());
    }

    /**
     * Pode EDITAR (nome, cor, prefixo) aquele império específico: quem pode gerenciar impérios
     * ou o líder desse império.
     */
    public static boolean mayEdit(MinecraftServer server, ServerPlayer player, Faction empire) {
        if (mayManage(player)) {
            return true;
        }
        if (empire == null) {
            return false;
        }
        return player.getScoreboardName().equals(DiplomacyData.get(server).leader(empire));
    }

    /** Edita nome, cor E prefixo de uma vez. */
    public static boolean edit(MinecraftServer server, ServerPlayer player, String rawId,
                               String rawName, String rawColor, String rawPrefix) {
        Faction empire = Faction.byId(rawId);
        if (empire == null || !empire.enabled()) {
            return deny(player, "casusbelli.error.unknown_empire");
        }
        if (!mayEdit(server, player, empire)) {
            return deny(player, "casusbelli.empire.error.not_allowed");
        }
        String name = trim(rawName, Faction.MAX_NAME_LENGTH);
        // Nome em branco mantém o nome atual.
        if (name.isEmpty()) {
            name = empire.configuredName();
        }
        ChatFormatting color = color(rawColor);
        // Prefixo em branco é gerado a partir do nome.
        String prefix = tag(rawPrefix, name.isEmpty() || name.equals(Faction.DEFAULT_NAME_MARKER)
                ? empire.displayName().getString() : name);
        // Captured before the write, since the faction instance is reused and its name changes in
        // place once the list is reread.
        Component before = empire.coloredName();

        // Rebuilding from Faction.all() keeps list order and position; only the edited line is
        // replaced.
        List<String> definitions = new ArrayList<>();
        for (Faction faction : Faction.all()) {
            definitions.add(faction == empire
                    ? empire.id() + "|" + name + "|" + color.getName() + "|" + prefix
                    : faction.definition());
        }
        if (!write(player, definitions)) {
            return false;
        }
        // Teams and bars are refreshed only after a successful write, so a failed save leaves the
        // world untouched.
        DiplomacyManager.setupTeams(server);
        DiplomacyManager.broadcast(server,
                Component.translatable("casusbelli.empire.renamed", before, empire.coloredName()));
        DiplomacyManager.syncAll(server);
        return true;
    }

    /**
     * Cria um império.
     *
     * @param rawName   nome exibido; obrigatório, dele deriva o id
     * @param rawColor  nome da cor do Chat (black, blue, gold…); inválido vira white
     * @param rawPrefix prefixo literal; em branco gera "[ABC] " a partir das iniciais do nome
     */
    public static boolean create(MinecraftServer server, ServerPlayer player,
                                 String rawName, String rawColor, String rawPrefix) {
        if (!mayManage(player)) {
            return deny(player, "casusbelli.empire.error.not_allowed");
        }
        List<Faction> existing = Faction.all();
        if (existing.size() >= CasusBelliConfig.maxEmpires()) {
            player.sendSystemMessage(Component.translatable("casusbelli.empire.error.full",
                    CasusBelliConfig.maxEmpires()).withStyle(ChatFormatting.RED));
            return false;
        }
        String name = trim(rawName, Faction.MAX_NAME_LENGTH);
        if (name.isEmpty()) {
            return deny(player, "casusbelli.empire.error.needs_name");
        }
        // A name colliding with an existing id gets a number appended, e.g. "Gaul" becomes "gaul2"
        // when "gaul" exists.
        String id = uniqueId(Faction.idFromName(name));
        if (id.isEmpty()) {
            // Nome que não vira id nenhum, como só emoji ou só "§".
            return deny(player, "casusbelli.empire.error.bad_name");
        }
        ChatFormatting color = color(rawColor);
        String prefix = tag(rawPrefix, name);

        List<String> definitions = definitions();
        definitions.add(id + "|" + name + "|" + color.getName() + "|" + prefix);
        if (!write(player, definitions)) {
            return false;
        }
        // The write can still lose the new line, for example when the list already holds
        // max_empires valid entries, so the lookup is checked.
        Faction faction = Faction.byId(id);
        if (faction == null) {
            return deny(player, "casusbelli.empire.error.bad_name");
        }
        DiplomacyManager.setupTeams(server);
        DiplomacyManager.broadcast(server, Component.translatable(
                "casusbelli.empire.founded", faction.loudName(), Component.literal(player.getScoreboardName())));
        Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.empire_founded",
                Archive.plain(faction.displayName()), player.getScoreboardName());
        DiplomacyManager.syncAll(server);
        return true;
    }

    /** Dissolve um império: tira os membros do time, esquece o líder e remove a definição. */
    public static boolean dissolve(MinecraftServer server, ServerPlayer player, String rawId) {
        if (!mayManage(player)) {
            return deny(player, "casusbelli.empire.error.not_allowed");
        }
        Faction faction = Faction.byId(rawId);
        if (faction == null || !faction.enabled()) {
            return deny(player, "casusbelli.error.unknown_empire");
        }
        // With exactly two empires left, dissolving is refused, so at least two always remain.
        if (Faction.all().size() <= 2) {
            // Sempre sobram pelo menos dois impérios.
            return deny(player, "casusbelli.empire.error.last_two");
        }

        // Jogadores online do império saem do time antes de a lista ser regravada.
        for (ServerPlayer online : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (DiplomacyManager.factionOf(online) == faction) {
                DiplomacyManager.leaveTeam(online);
            }
        }
        // O império dissolvido não mantém líder.
        DiplomacyData.get(server).setLeader(faction, null);

        List<String> kept = new ArrayList<>();
        for (Faction other : Faction.all()) {
            if (other != faction) {
                kept.add(other.definition());
            }
        }
        if (!write(player, kept)) {
            return false;
        }
        // Esvazia o time no scoreboard, incluindo quem está offline.
        Scoreboard scoreboard = server.getScoreboard();
        PlayerTeam team = scoreboard.getPlayerTeam(faction.teamName());
        if (team != null) {
            // Iterates over a copy because removing entries changes the team's player collection.
            for (String entry : new ArrayList<>(team.getPlayers())) {
                scoreboard.removePlayerFromTeam(entry, team);
            }
        }
        // A boss bar do império não tem mais uso.
        DiplomacyManager.forgetBar(faction);

        DiplomacyManager.broadcast(server,
                Component.translatable("casusbelli.empire.dissolved", faction.loudName()));
        Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.empire_dissolved",
                Archive.plain(faction.displayName()), player.getScoreboardName());
        DiplomacyManager.updateBossBar(server);
        DiplomacyManager.syncAll(server);
        return true;
    }

    // ---------------------------------------------------------------------------- internals --

    private static boolean write(ServerPlayer player, List<String> definitions) {
        try {
            CasusBelliConfig.setEmpireDefinitions(definitions);
            return true;
        } catch (RuntimeException failed) {
            CasusBelliMod.LOGGER.error("Could not write the empire list", failed);
            return deny(player, "casusbelli.empire.error.not_written");
        }
    }

    private static List<String> definitions() {
        List<String> out = new ArrayList<>();
        for (Faction faction : Faction.all()) {
            out.add(faction.definition());
        }
        return out;
    }

    /**
     * Acha um id livre, acrescentando um número de 2 a 99 se preciso; vazio se não houver.
     */
    private static String uniqueId(String base) {
        if (base.isEmpty()) {
            return "";
        }
        if (Faction.idAvailable(base)) {
            return base;
        }
        // Suffixes 2 to 99 are tried; if all are taken the empty id makes create refuse the name.
        for (int i = 2; i < 100; i++) {
            String candidate = base + i;
            if (Faction.idAvailable(candidate)) {
                return candidate;
            }
        }
        return "";
    }

    private static ChatFormatting color(String raw) {
        ChatFormatting color = raw == null ? null
                : ChatFormatting.getByName(raw.trim().toLowerCase(Locale.ROOT));
        // Format codes such as bold are not colors, so they fall back to white like unknown names.
        return color != null && color.isColor() ? color : ChatFormatting.WHITE;
    }

    /**
     * Prefixo literal; em branco, gera "[ABC] " com até três letras ou dígitos do nome.
     */
    private static String tag(String rawPrefix, String name) {
        // "|" separates the fields of a definition, so it is dropped here as it is from ids.
        String prefix = rawPrefix == null ? "" : rawPrefix.replace("|", "").trim();
        if (!prefix.isEmpty()) {
            // Garante o espaço final.
            return prefix.endsWith(" ") ? prefix : prefix + " ";
        }
        StringBuilder letters = new StringBuilder();
        for (char c : name.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                letters.append(c);
            }
            // Checked after appending, so at most three characters are kept: "Holy Roman" gives
            // "[HOL] ".
            if (letters.length() >= 3) {
                break;
            }
        }
        return letters.length() == 0 ? "" : "[" + letters + "] ";
    }

    private static String trim(String raw, int max) {
        if (raw == null) {
            return "";
        }
        // "|" separates the fields of a definition, so it is dropped here as it is from ids.
        String trimmed = raw.replace("|", "").trim();
        // The cut is trimmed again so a space at the limit does not leave a trailing blank.
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max).trim();
    }

    private static boolean deny(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
        return false;
    }
}
