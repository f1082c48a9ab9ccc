// Stand-in for NeoForge's payload context: who the payload concerns on the receiving side.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
