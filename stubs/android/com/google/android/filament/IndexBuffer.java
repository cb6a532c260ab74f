// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    /**
     * The data is dropped, whereas Filament uploads it to the GPU.
     */
    public void setBuffer(Engine engine, Buffer buffer) {}

    public static class Builder {
        public enum IndexType { UINT }

        public Builder indexCount(int count) {
            return this;
        }

        public Builder bufferType(IndexType type) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer();
        }
    }
}
