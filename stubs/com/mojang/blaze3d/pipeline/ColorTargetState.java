/* Stand-in for Blaze3D's colour target state (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** Blend mode and colour write mask of a pipeline. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
}
