// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class Box {
    private final float[] center;
    private final float[] halfExtent;

    public Box(float[] center, float[] halfExtent) {
        this.center = center.clone();
        this.halfExtent = halfExtent.clone();
    }

    public float[] getCenter() {
        return center;
    }

    public float[] getHalfExtent() {
        return halfExtent;
    }
}
