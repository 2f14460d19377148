// Stand-in for Mojang's RenderSystem: global access to the GPU device, samplers and matrices.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * Creates its device once at class load, whereas the real RenderSystem has none until initialised
 * and its getDevice throws before then.
 */
public final class RenderSystem {
    /** When set, drawing goes into these textures instead of the current target's. */
    public static @Nullable GpuTextureView outputColorTextureOverride;
    public static @Nullable GpuTextureView outputDepthTextureOverride;

    private static final GpuDevice DEVICE = new GpuDevice(new GpuDevice.DeviceInfo("Stand-in device", true));
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void setProjectionMatrix(Matrix4fc projection, ProjectionType type) {
        PROJECTION.set(projection);
        projectionType = type;
    }
}
