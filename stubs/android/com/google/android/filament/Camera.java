// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class Camera {
    public enum Fov { VERTICAL, HORIZONTAL }

    private final double[] projection = new double[4];
    private final double[] lookAt = new double[9];
    private final float[] exposure = new float[3];

    /**
     * The direction is dropped, whereas Filament uses it to apply the field of view vertically or
     * horizontally.
     */
    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        projection[0] = fovInDegrees;
        projection[1] = aspect;
        projection[2] = near;
        projection[3] = far;
    }

    public void setExposure(float aperture, float shutterSpeed, float sensitivity) {
        exposure[0] = aperture;
        exposure[1] = shutterSpeed;
        exposure[2] = sensitivity;
    }

    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) {
        double[] values = {eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ};
        System.arraycopy(values, 0, lookAt, 0, 9);
    }
}
