/*
 * Carries a client's request to create, edit or dissolve an empire as an action plus id, name,
 * colour and tag strings, with name and tag limited by Faction's constants.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.Faction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client asks to create, edit or dissolve an empire, identified by its <em>id</em>.
 * An unknown action is read as {@link Action#EDIT}.
 */
public record EmpireEditPayload(Action action, String id, String name, String color, String tag)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EmpireEditPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "empire_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EmpireEditPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The action goes by its enum name, at most 16 characters.
                buf.writeUtf(p.action().name(), 16);
                buf.writeUtf(p.id(), 32);
                buf.writeUtf(p.name(), Faction.MAX_NAME_LENGTH);
                buf.writeUtf(p.color(), 32);
                buf.writeUtf(p.tag(), Faction.MAX_TAG_LENGTH);
            },
            buf -> {
                Action action = Action.byName(buf.readUtf(16));
                String id = buf.readUtf(32);
                String name = buf.readUtf(Faction.MAX_NAME_LENGTH);
                String color = buf.readUtf(32);
                String tag = buf.readUtf(Faction.MAX_TAG_LENGTH);
                // byName returns null for an unrecognised action, which is replaced with EDIT
                // here, so the record never holds a null action.
                return new EmpireEditPayload(action == null ? Action.EDIT : action, id, name, color, tag);
            });

    @Override
    public CustomPacketPayload.Type<EmpireEditPayload> type() {
        return TYPE;
    }

    public enum Action {
        CREATE, EDIT, DISSOLVE;

        /**
         * Matching ignores case, so "dissolve" yields DISSOLVE; a null or unknown name matches
         * nothing and returns null.
         */
        public static Action byName(String name) {
            for (Action a : values()) {
                if (a.name().equalsIgnoreCase(name)) return a;
            }
            return null;
        }
    }
}
