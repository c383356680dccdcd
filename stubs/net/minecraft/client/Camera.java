/* Stand-in for Minecraft's camera (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and rotation, with the left and up vectors turned by the rotation. */
public class Camera {
    public Vec3 position = new Vec3(0.0, 0.0, 0.0);
    public Quaternionf rotation = new Quaternionf();

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f leftVector() {
        return rotation.transform(new Vector3f(-1.0F, 0.0F, 0.0F));
    }

    public Vector3f upVector() {
        return rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }
}
