// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a GLB: one entity per node, and the bounding box from the POSITION accessors' min and max. */
public class AssetLoader {
    private static final int MAGIC_GLTF = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;

    private final Engine engine;
    private final EntityManager entityManager;

    /**
     * The provider is unused, whereas Filament's loader creates the asset's materials through it.
     */
    public AssetLoader(Engine engine, UbershaderProvider provider, EntityManager entities) {
        this.engine = engine;
        this.entityManager = entities;
    }

    /** Null when the bytes are not a GLB. */
    public FilamentAsset createAsset(Buffer buffer) {
        ByteBuffer glb = ((ByteBuffer) buffer).duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Only binary GLB is accepted here, whereas Filament's loader also takes plain glTF JSON.
        if (glb.limit() < 20 || glb.getInt(0) != MAGIC_GLTF || glb.getInt(16) != CHUNK_JSON) return null;
        int jsonLength = glb.getInt(12);
        if (jsonLength < 0 || 20 + jsonLength > glb.limit()) return null;
        byte[] json = new byte[jsonLength];
        glb.position(20);
        glb.get(json);
        try {
            JSONObject gltf = new JSONObject(new String(json, StandardCharsets.UTF_8));
            JSONArray nodes = gltf.optJSONArray("nodes");
            int root = entityManager.create();
            engine.getTransformManager().create(root);
            int count = nodes == null ? 0 : nodes.length();
            int[] entities = new int[count];
            // Each entity gets only a transform component, with no renderables, lights or parent
            // link to the root as in Filament.
            for (int i = 0; i < count; i++) {
                entities[i] = entityManager.create();
                engine.getTransformManager().create(entities[i]);
            }
            return new FilamentAsset(root, entities, bounds(gltf));
        } catch (Exception e) {
            return null;
        }
    }

    private static Box bounds(JSONObject gltf) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        JSONArray accessors = gltf.optJSONArray("accessors");
        JSONArray meshes = gltf.optJSONArray("meshes");
        boolean any = false;
        for (int m = 0; meshes != null && accessors != null && m < meshes.length(); m++) {
            JSONArray primitives = meshes.optJSONObject(m).optJSONArray("primitives");
            for (int p = 0; primitives != null && p < primitives.length(); p++) {
                JSONObject attributes = primitives.optJSONObject(p).optJSONObject("attributes");
                int index = attributes == null ? -1 : attributes.optInt("POSITION", -1);
                JSONObject accessor = index < 0 ? null : accessors.optJSONObject(index);
                if (accessor == null || !accessor.has("min") || !accessor.has("max")) continue;
                for (int k = 0; k < 3; k++) {
                    min[k] = Math.min(min[k], (float) accessor.optJSONArray("min").optDouble(k));
                    max[k] = Math.max(max[k], (float) accessor.optJSONArray("max").optDouble(k));
                }
                any = true;
            }
        }
        if (!any) return new Box(new float[3], new float[3]);
        return new Box(
                new float[] {(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2},
                new float[] {(max[0] - min[0]) / 2, (max[1] - min[1]) / 2, (max[2] - min[2]) / 2});
    }

    public void destroyAsset(FilamentAsset asset) {
        for (int entity : asset.getEntities()) {
            engine.destroyEntity(entity);
            entityManager.destroy(entity);
        }
        engine.destroyEntity(asset.getRoot());
        entityManager.destroy(asset.getRoot());
    }

    public void destroy() {}
}
