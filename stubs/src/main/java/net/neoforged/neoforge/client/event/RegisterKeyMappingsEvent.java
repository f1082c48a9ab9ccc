// Stand-in for NeoForge's mod-bus event where mods register their key mappings.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping mapping) {
        if (!KeyMapping.ALL.contains(mapping)) {
            KeyMapping.ALL.add(mapping);
        }
    }
}
