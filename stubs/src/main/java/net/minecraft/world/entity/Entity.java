// Stand-in for Minecraft's entity: here only players exist, so it is just their common base.
package net.minecraft.world.entity;

public abstract class Entity {
}
