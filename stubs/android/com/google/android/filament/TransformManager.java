// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class TransformManager {
    private final Map<Integer, Integer> instances = new HashMap<>();
    private final Map<Integer, float[]> transforms = new HashMap<>();

    /** Gives the entity a transform component (the glTF loader does this for each node). */
    public int create(int entity) {
        return instances.computeIfAbsent(entity, e -> instances.size() + 1);
    }

    /** 0 when the entity has no transform component. */
    public int getInstance(int entity) {
        Integer instance = instances.get(entity);
        return instance == null ? 0 : instance;
    }

    public void setTransform(int instance, float[] localTransform) {
        transforms.put(instance, localTransform.clone());
    }

    void destroy(int entity) {
        Integer instance = instances.remove(entity);
        if (instance != null) transforms.remove(instance);
    }
}
