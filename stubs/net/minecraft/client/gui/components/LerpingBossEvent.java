/* Stand-in for Minecraft's client boss bar (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Id, name and progress of one boss bar. */
public class LerpingBossEvent {
    private final UUID id;
    private final Component name;
    public float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public float getProgress() {
        return progress;
    }

    public Component getName() {
        return name;
    }
}
