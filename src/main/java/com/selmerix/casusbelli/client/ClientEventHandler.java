/*
 * Registers the three keys that open the mod's windows, and on each client tick opens the matching
 * window when a key was pressed while in game with no screen open. Resets ClientDiplomacyState on
 * login and logout, so data synced from one server never shows on the next.
 */
package com.selmerix.casusbelli.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.selmerix.casusbelli.client.gui.DiplomacyScreen;
import com.selmerix.casusbelli.client.gui.LawsScreen;
import com.selmerix.casusbelli.client.gui.ParliamentScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** Teclas de las ventanas y limpieza del estado recibido al entrar y salir de un servidor. */
@EventBusSubscriber(modid = "casusbelli", value = Dist.CLIENT)
public final class ClientEventHandler {

    /**
     * Translation key for the group these keys appear under in the controls menu.
     */
    public static final String CATEGORY = "key.categories.casusbelli";

    /**
     * Default G, active only in game through KeyConflictContext.IN_GAME. L and P follow the same
     * pattern.
     */
    public static final KeyMapping OPEN_DIPLOMACY = new KeyMapping("key.casusbelli.diplomacy_gui",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    public static final KeyMapping OPEN_LAWS = new KeyMapping("key.casusbelli.laws_gui",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, CATEGORY);

    public static final KeyMapping OPEN_POLITICS = new KeyMapping("key.casusbelli.politics_gui",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, CATEGORY);

    private ClientEventHandler() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_DIPLOMACY);
        event.register(OPEN_LAWS);
        event.register(OPEN_POLITICS);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skips the tick with no player or while any screen is open. Presses are not consumed on
        // skipped ticks.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // All three presses are consumed before choosing, so when several keys fire on one tick
        // the unchosen ones are dropped. Diplomacy wins over laws, and laws over politics.
        boolean diplomacy = OPEN_DIPLOMACY.consumeClick();
        boolean laws = OPEN_LAWS.consumeClick();
        boolean politics = OPEN_POLITICS.consumeClick();

        if (diplomacy) {
            minecraft.setScreen(new DiplomacyScreen());
        } else if (laws) {
            minecraft.setScreen(new LawsScreen());
        } else if (politics) {
            minecraft.setScreen(new ParliamentScreen());
        }
    }

    /** El estado del servidor anterior no debe sobrevivir a un cambio de mundo. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Resets again on logout so nothing lingers in menus between servers.
        ClientDiplomacyState.reset();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientDiplomacyState.reset();
    }
}
