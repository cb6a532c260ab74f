// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class Material {
    public MaterialInstance createInstance() {
        return new MaterialInstance();
    }

    public static class Builder {
        /**
         * The package is ignored, whereas Filament builds the material from it.
         */
        public Builder payload(java.nio.Buffer buffer, int size) {
            return this;
        }

        public Material build(Engine engine) {
            return new Material();
        }
    }
}
