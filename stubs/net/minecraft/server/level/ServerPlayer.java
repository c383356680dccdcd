/* Stand-in for Minecraft's server player (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A player on the server. */
public class ServerPlayer extends Player {
    public ServerPlayer(Level level) {
        super(level);
    }
}
