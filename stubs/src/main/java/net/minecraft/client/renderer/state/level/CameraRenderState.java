// Stand-in for Minecraft's CameraRenderState: not the real class.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as a frame sees it. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
