// Stand-in for Coil's ImageRequest (library not available here): what to load, into which ImageView, with
// which transformations and error drawable.
package coil.request;

import android.content.Context;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import coil.transform.Transformation;

public final class ImageRequest {
    public final Context context;
    public final Object data;
    public final ImageView target;
    public final List<Transformation> transformations;
    public final int errorResId;

    private ImageRequest(Builder builder) {
        context = builder.context;
        data = builder.data;
        target = builder.target;
        transformations = builder.transformations;
        errorResId = builder.errorResId;
    }

    public static final class Builder {
        private final Context context;
        private Object data;
        private ImageView target;
        private List<Transformation> transformations = Collections.emptyList();
        private int errorResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public Builder target(ImageView target) {
            this.target = target;
            return this;
        }

        public Builder transformations(Transformation... transformations) {
            // Arrays.asList keeps the caller's array as its backing, so later writes to that array
            // change this list; Coil copies the transformations into a new list.
            this.transformations = Arrays.asList(transformations);
            return this;
        }

        public Builder error(int drawableResId) {
            errorResId = drawableResId;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
