// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION, COLOR }

    public enum AttributeType { FLOAT3, UBYTE4 }

    /**
     * The data is dropped, whereas Filament uploads it to the GPU.
     */
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {}

    public static class Builder {
        public Builder vertexCount(int count) {
            return this;
        }

        public Builder bufferCount(int count) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset,
                                 int byteStride) {
            return this;
        }

        public Builder normalized(VertexAttribute attribute) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer();
        }
    }
}
