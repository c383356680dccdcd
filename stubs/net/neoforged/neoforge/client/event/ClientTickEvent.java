/* Stand-in for NeoForge's client tick events (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client tick events. */
public abstract class ClientTickEvent extends Event {
    /** After each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
