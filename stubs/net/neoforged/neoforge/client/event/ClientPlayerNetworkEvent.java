/* Stand-in for NeoForge's client network events (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client connection events. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The player leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
