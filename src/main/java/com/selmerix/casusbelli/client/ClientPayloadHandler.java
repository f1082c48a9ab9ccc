/*
 * Receives the server's payloads on the client. Each sync handler first stores its payload in
 * ClientDiplomacyState, then asks any open mod window to redraw from the new data. The open-screen
 * handler builds the window the server names and shows it, replacing whatever screen was open.
 */
package com.selmerix.casusbelli.client;

import com.selmerix.casusbelli.client.gui.ArchiveScreen;
import com.selmerix.casusbelli.client.gui.CasusBelliScreen;
import com.selmerix.casusbelli.client.gui.DiplomacyScreen;
import com.selmerix.casusbelli.client.gui.LawsScreen;
import com.selmerix.casusbelli.client.gui.ParliamentScreen;
import com.selmerix.casusbelli.network.payload.ArchiveSyncPayload;
import com.selmerix.casusbelli.network.payload.DiplomacySyncPayload;
import com.selmerix.casusbelli.network.payload.LawsSyncPayload;
import com.selmerix.casusbelli.network.payload.OpenScreenPayload;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Manejadores de red del cliente. */
@OnlyIn(Dist.CLIENT)
public final class ClientPayloadHandler {

    private ClientPayloadHandler() {
    }

    public static void handleDiplomacySync(DiplomacySyncPayload payload, IPayloadContext context) {
        ClientDiplomacyState.accept(payload);
        // Stores the data before refreshing, so the window reads the new values. Every sync
        // handler follows this order.
        refreshOpenScreen();
    }

    public static void handleArchiveSync(ArchiveSyncPayload payload, IPayloadContext context) {
        ClientDiplomacyState.acceptArchive(payload);
        refreshOpenScreen();
    }

    public static void handleLawsSync(LawsSyncPayload payload, IPayloadContext context) {
        ClientDiplomacyState.accept(payload);
        refreshOpenScreen();
    }

    public static void handlePartiesSync(PartiesSyncPayload payload, IPayloadContext context) {
        ClientDiplomacyState.accept(payload);
        refreshOpenScreen();
    }

    public static void handlePoliticsSync(PoliticsSyncPayload payload, IPayloadContext context) {
        ClientDiplomacyState.accept(payload);
        refreshOpenScreen();
    }

    public static void handleOpenScreen(OpenScreenPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // A switch expression over the enum with no default, so adding a screen constant without a
        // case here fails to compile.
        CasusBelliScreen screen = switch (payload.screen()) {
            case DIPLOMACY -> new DiplomacyScreen();
            case LAWS -> new LawsScreen();
            case PARLIAMENT -> new ParliamentScreen();
            case ARCHIVE -> new ArchiveScreen();
        };
        // Replaces any current screen, including one that is not from this mod.
        minecraft.setScreen(screen);
    }

    /** Refresca la ventana del mod abierta sin cerrarla. */
    private static void refreshOpenScreen() {
        Screen screen = Minecraft.getInstance().screen;
        // Other screens, or no screen at all, are left untouched. The data still waits in
        // ClientDiplomacyState for the next window opened.
        if (screen instanceof CasusBelliScreen modScreen) {
            modScreen.onDataUpdated();
        }
    }
}
