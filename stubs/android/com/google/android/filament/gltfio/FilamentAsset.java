// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;

public class FilamentAsset {
    private final int root;
    private final int[] entities;
    private final Box boundingBox;

    FilamentAsset(int root, int[] entities, Box boundingBox) {
        this.root = root;
        this.entities = entities;
        this.boundingBox = boundingBox;
    }

    public int getRoot() {
        return root;
    }

    public int[] getEntities() {
        return entities;
    }

    public Box getBoundingBox() {
        return boundingBox;
    }

    /**
     * Nothing is held to free here, whereas Filament drops the parsed glTF source data.
     */
    public void releaseSourceData() {}
}
