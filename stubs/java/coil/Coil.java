// Stand-in for Coil's Coil entry point (library not available here): one shared ImageLoader.
package coil;

import android.content.Context;

public final class Coil {
    private static final ImageLoader IMAGE_LOADER = new ImageLoader();

    private Coil() {
    }

    public static ImageLoader imageLoader(Context context) {
        // The context is ignored here. The library builds the first loader from it.
        return IMAGE_LOADER;
    }
}
