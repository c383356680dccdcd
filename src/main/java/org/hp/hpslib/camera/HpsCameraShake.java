/*
 * Camera shake helpers. distanceFalloff gives the strength scale for an effect felt at a distance
 * from its origin: full at the origin, falling linearly to nothing at the radius and beyond.
 */
package org.hp.hpslib.camera;

/**
 * 镜头震动工具 / Camera shake helpers.
 */
public final class HpsCameraShake {
    private HpsCameraShake() {
    }

    /**
     * 距离衰减：原点处为 1，线性降到半径处为 0；半径外或半径非正时为 0。
     */
    public static double distanceFalloff(double distance, double radius) {
        if (!(radius > 0.0D) || !(distance < radius)) {
            return 0.0D;
        }
        return 1.0D - Math.max(0.0D, distance) / radius;
    }
}
