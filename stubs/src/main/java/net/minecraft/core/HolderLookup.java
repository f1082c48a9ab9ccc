// Stand-in for Minecraft's registry lookup handed to saved data (nothing here needs its contents).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
