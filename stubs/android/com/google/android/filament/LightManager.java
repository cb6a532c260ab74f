// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class LightManager {
    public enum Type { SUN, DIRECTIONAL }

    public static class Builder {
        public Builder(Type type) {}

        public Builder color(float r, float g, float b) {
            return this;
        }

        public Builder intensity(float intensity) {
            return this;
        }

        public Builder direction(float x, float y, float z) {
            return this;
        }

        public Builder castShadows(boolean enable) {
            return this;
        }

        /**
         * Attaches no light to the entity, unlike Filament.
         */
        public void build(Engine engine, int entity) {}
    }
}
