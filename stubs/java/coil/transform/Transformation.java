// Stand-in for Coil's Transformation (library not available here): turns the loaded bitmap into another.
package coil.transform;

import android.graphics.Bitmap;

public interface Transformation {
    /**
     * Unlike Coil's, this takes no target size and declares no cache key.
     */
    Bitmap transform(Bitmap input);
}
