// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private final Set<Integer> alive = new HashSet<>();
    private int next = 1;

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        int entity = next++;
        alive.add(entity);
        return entity;
    }

    public synchronized void destroy(int entity) {
        alive.remove(entity);
    }
}
