// Stand-in for CameraX (androidx.camera, not served here): the preview use case. No frames are
// streamed; the surface provider is kept.
package androidx.camera.core;

public final class Preview extends UseCase {
    /**
     * Declares no onSurfaceRequested, which CameraX's interface requires.
     */
    public interface SurfaceProvider {}

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) {
        this.surfaceProvider = provider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
