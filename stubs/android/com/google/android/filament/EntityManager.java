// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private int next = 1;

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        return next++;
    }

    /**
     * Does nothing here, unlike Filament, which frees the entity.
     */
    public void destroy(int entity) {}
}
