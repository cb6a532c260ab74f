// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament;

public class MaterialInstance {
    /**
     * Ignored here, whereas Filament sets the named parameter.
     */
    public void setParameter(String name, float x) {}
}
