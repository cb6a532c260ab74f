// Stand-in for CameraX (androidx.camera, not served here); this machine has no camera.
package androidx.camera.core;

public final class CameraSelector {
    /**
     * Carries no lens-facing filter here, unlike CameraX, where it selects the back camera.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
