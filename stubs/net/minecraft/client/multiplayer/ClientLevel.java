/* Stand-in for Minecraft's client level (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** A client-side level with a settable game time. */
public class ClientLevel extends Level {
    public long gameTime;

    public ClientLevel() {
        super(true);
    }

    public long getGameTime() {
        return gameTime;
    }
}
