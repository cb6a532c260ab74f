// Stand-in for CameraX (androidx.camera, not served here): what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
    private boolean bound;

    boolean isBound() {
        return bound;
    }

    /** Called by ProcessCameraProvider when it binds or unbinds this use case. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
