/*
 * Wires the mod into NeoForge. The constructor registers the server config spec and puts the sound
 * event register on the mod bus. Static handlers on the game bus do the rest: server start resets
 * the tick counter and hands the server to DiplomacyManager.init; every twentieth post-tick runs
 * the per-second expiry and tick jobs in a fixed order; login shows the boss bar and syncs the
 * player; logout drops the player's sound state.
 */
package com.selmerix.casusbelli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.network.ModNetwork;
import com.selmerix.casusbelli.politics.CensureSystem;
import com.selmerix.casusbelli.politics.ElectionSystem;
import com.selmerix.casusbelli.politics.PartySystem;
import com.selmerix.casusbelli.politics.TermSystem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The mod's entry point: NeoForge constructs it with the mod bus and the mod's container. */
@Mod(CasusBelliMod.MOD_ID)
@EventBusSubscriber(modid = CasusBelliMod.MOD_ID)
public final class CasusBelliMod {

    public static final String MOD_ID = "casusbelli";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final int TICKS_PER_SECOND = 20;
    /**
     * Shared between the two server handlers: onServerStarted sets it to 0, and onServerTick
     * raises it by one on each tick. Because it is static, it would otherwise carry over into the
     * next server started in the same JVM.
     */
    private static int ticks;

    public CasusBelliMod(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, CasusBelliConfig.SPEC);
        ModSoundEvents.SOUND_EVENTS.register(modEventBus);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ticks = 0;
        DiplomacyManager.init(event.getServer());
    }

    /** Votes, elections, motions, offers and reputation are all measured in seconds. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter is raised before the modulo, so the jobs run on ticks 20, 40, 60 and so on,
        // and never on tick 0. That is once per 20 ticks, one second at the normal tick rate.
        if (++ticks % TICKS_PER_SECOND != 0) return;
        MinecraftServer server = event.getServer();
        LawSystem.expireVotes(server);
        ElectionSystem.expireElections(server);
        CensureSystem.expireMotions(server);
        PartySystem.expireForming(server);
        DiplomacyManager.checkRequestExpirations(server);
        ReputationSystem.tick(server);
        TermSystem.tick(server);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are handled. The boss bar is shown first, and syncTo then
        // sends the mod's state to that one player.
        if (event.getEntity() instanceof ServerPlayer player) {
            DiplomacyManager.showBossBar(player);
            ModNetwork.syncTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DiplomacyManager.forgetSounds(player);
        }
    }
}
