/* Stand-in for NeoForge's GUI render events (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.Event;

/** GUI render events. */
public abstract class RenderGuiEvent extends Event {
    /** After the GUI is drawn. */
    public static class Post extends RenderGuiEvent {
        private final GuiGraphicsExtractor guiGraphics;
        private final DeltaTracker partialTick;

        public Post(GuiGraphicsExtractor guiGraphics, DeltaTracker partialTick) {
            this.guiGraphics = guiGraphics;
            this.partialTick = partialTick;
        }

        public GuiGraphicsExtractor getGuiGraphics() {
            return guiGraphics;
        }

        public DeltaTracker getPartialTick() {
            return partialTick;
        }
    }
}
