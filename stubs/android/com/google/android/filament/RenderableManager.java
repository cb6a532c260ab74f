// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class RenderableManager {
    public enum PrimitiveType { POINTS }

    public static class Builder {
        public Builder(int count) {}

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices,
                                int offset, int count) {
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        public Builder boundingBox(Box box) {
            return this;
        }

        public Builder castShadows(boolean enable) {
            return this;
        }

        public Builder receiveShadows(boolean enable) {
            return this;
        }

        /**
         * Attaches no renderable component to the entity, unlike Filament.
         */
        public void build(Engine engine, int entity) {}
    }
}
