// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public float[] clearColor = {0f, 0f, 0f, 0f};
        public boolean clear;
    }

    private ClearOptions clearOptions = new ClearOptions();

    public ClearOptions getClearOptions() {
        return clearOptions;
    }

    public void setClearOptions(ClearOptions options) {
        clearOptions = options;
    }

    /**
     * True for any swap chain here, whereas Filament may return false to skip a frame.
     */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        return swapChain != null;
    }

    public void render(View view) {}

    public void endFrame() {}
}
