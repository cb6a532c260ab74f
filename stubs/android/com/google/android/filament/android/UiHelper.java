// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament.android;

import android.view.Surface;
import android.view.SurfaceView;

/** Hands the SurfaceView's surface to the renderer once the view has a size, and each new size after. */
public class UiHelper {
    public enum ContextErrorPolicy { DONT_CHECK }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    private RendererCallback callback;
    private boolean hasSurface;

    public UiHelper(ContextErrorPolicy policy) {}

    public void setRenderCallback(RendererCallback callback) {
        this.callback = callback;
    }

    /**
     * Watches layout changes rather than the SurfaceHolder callbacks that Filament uses, so
     * onDetachedFromSurface is never called.
     */
    public void attachTo(SurfaceView view) {
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) sized(view);
        });
        if (view.getWidth() > 0 && view.getHeight() > 0) sized(view);
    }

    private void sized(SurfaceView view) {
        if (callback == null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (!hasSurface) {
            Surface surface = view.getHolder().getSurface();
            // A bare Surface stands in when the holder has none, whereas Filament waits for the
            // holder to create one.
            callback.onNativeWindowChanged(surface != null ? surface : new Surface());
            hasSurface = true;
        }
        callback.onResized(view.getWidth(), view.getHeight());
    }
}
