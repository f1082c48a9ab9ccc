package com.selmerix.casusbelli.client;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Sobrepone la etiqueta del partido al nombre que se ve en el mundo, solo para miembros del reino
 * del jugador local. Edita el contenido del renderizado, no el nombre del jugador.
 */
@EventBusSubscriber(modid = "casusbelli", value = Dist.CLIENT)
public final class ClientNameTags {

    private ClientNameTags() {
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        Faction viewerFaction = ClientDiplomacyState.localFaction();
        if (viewerFaction == null) {
            return;
        }
        PartiesSyncPayload.Entry party = partyOf(player.getScoreboardName(), viewerFaction);
        if (party == null || party.forming()) {
            return; // Los partidos en fundación no muestran etiqueta.
        }
        // An unknown color name, or a formatting code that is not a color, falls back to white.
        ChatFormatting color = ChatFormatting.getByName(party.color());
        Component tag = Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(party.tag())
                        .withStyle(color != null && color.isColor() ? color : ChatFormatting.WHITE))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
        // La etiqueta va delante del contenido original, que queda intacto.
        event.setContent(Component.empty().append(tag).append(event.getContent()));
    }

    /**
     * Only parties of the viewer's own faction are searched, so members of other kingdoms never
     * show a tag.
     */
    private static PartiesSyncPayload.Entry partyOf(String playerName, Faction viewerFaction) {
        for (PartiesSyncPayload.Entry party : ClientDiplomacyState.parties()) {
            if (viewerFaction.id().equals(party.faction()) && party.memberNames().contains(playerName)) {
                return party;
            }
        }
        return null;
    }
}
