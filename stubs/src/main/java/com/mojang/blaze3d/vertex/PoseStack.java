// Stand-in for Mojang's PoseStack: a stack of model (Matrix4f) and normal (Matrix3f) transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final List<Pose> poses = new ArrayList<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose last = last();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale only flips the normals when negative.
            if (x < 0.0F) last.normal.scale(-1.0F);
            return;
        }
        // Normals scale by the inverse, then are rescaled back to unit length by their users.
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        last.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose last = last();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose last = last();
        last.pose.mul(matrix);
        // The normal matrix is the inverse transpose of the upper 3x3 part.
        last.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void pushPose() {
        poses.add(last().copy());
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.remove(poses.size() - 1);
    }

    public Pose last() {
        return poses.get(poses.size() - 1);
    }

    /** One entry: the position transform and the normal transform. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        /** Transforms a normal and normalises it into {@code dest}. */
        public Vector3f transformNormal(float x, float y, float z, Vector3f dest) {
            return normal.transform(x, y, z, dest).normalize();
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
