/* Stand-in for Minecraft's server level (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

/** A server-side level. */
public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }
}
