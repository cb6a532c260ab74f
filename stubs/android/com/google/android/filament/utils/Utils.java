// Stand-in for Filament (com.google.android.filament, not served here; this machine has no GPU). It draws
// nothing: it keeps what the app hands it (scene entities, camera, transforms) so that the viewer runs.
package com.google.android.filament.utils;

public class Utils {
    /** The real one loads the native libraries; there are none here. */
    public static void init() {}
}
