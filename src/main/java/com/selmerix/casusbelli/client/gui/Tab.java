package com.selmerix.casusbelli.client.gui;

import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The tabs of the menu, in display order, each opening its own screen.
 */
@OnlyIn(Dist.CLIENT)
public enum Tab {
    /**
     * Declaration order sets the order the tabs are shown in.
     */
    EMPIRE("casusbelli.tab.empire", DiplomacyScreen::new),
    SENATE("casusbelli.tab.senate", LawsScreen::new),
    PARLIAMENT("casusbelli.tab.parliament", ParliamentScreen::new),
    ARCHIVE("casusbelli.tab.archive", ArchiveScreen::new);

    private final String key;
    private final Supplier<Screen> factory;

    Tab(String key, Supplier<Screen> factory) {
        this.key = key;
        this.factory = factory;
    }

    public Component display() {
        return Component.translatable(key);
    }

    /**
     * A fresh screen for this tab.
     */
    public Screen open() {
        return factory.get();
    }
}
