/* Stand-in for Blaze3D's GPU device (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.systems;

/** Hands out command encoders. */
public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
