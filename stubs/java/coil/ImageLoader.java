// Stand-in for Coil's ImageLoader (library not available here): drawable ids load on the main thread, URLs
// (http/https, content, file, android.resource, plain paths) on a background thread through BitmapFactory;
// the request's transformations run on the bitmap; a failed load shows the error drawable (or nothing). A newer
// request for the same ImageView replaces an older one still loading.
package coil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import coil.request.ImageRequest;
import coil.transform.Transformation;

public class ImageLoader {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "coil-load");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<ImageView, ImageRequest> current = new WeakHashMap<>();

    ImageLoader() {
    }

    /**
     * This stub returns nothing where Coil returns a Disposable, and it has no memory cache or
     * sizing to the view, so each request decodes the full image again.
     */
    public void enqueue(ImageRequest request) {
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (current) {
            current.put(request.target, request);
        }
        if (request.data instanceof Integer) {
            // Drawable resources load on the main thread here, while Coil runs every load off it.
            main.post(() -> deliver(request, loadResource(request)));
        } else {
            main.post(() -> request.target.setImageDrawable(null));
            IO.execute(() -> {
                Drawable drawable = loadUri(request);
                main.post(() -> deliver(request, drawable));
            });
        }
    }

    private void deliver(ImageRequest request, Drawable drawable) {
        synchronized (current) {
            if (current.get(request.target) != request) return;
            current.remove(request.target);
        }
        if (drawable == null && request.errorResId != 0) drawable = request.context.getDrawable(request.errorResId);
        request.target.setImageDrawable(drawable);
    }

    private static Drawable loadResource(ImageRequest request) {
        Drawable drawable;
        try {
            drawable = request.context.getDrawable((Integer) request.data);
        } catch (RuntimeException e) {
            return null;
        }
        if (drawable == null || request.transformations.isEmpty()) return drawable;
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return transformed(request, bitmap);
    }

    private static Drawable loadUri(ImageRequest request) {
        Object data = request.data;
        Uri uri = data instanceof Uri ? (Uri) data
                : data instanceof File ? Uri.fromFile((File) data)
                : data instanceof String ? Uri.parse((String) data) : null;
        if (uri == null) return null;
        try {
            Bitmap bitmap = decode(request.context, uri);
            return bitmap == null ? null : transformed(request, bitmap);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        }
        if (scheme == null) return BitmapFactory.decodeFile(uri.getPath());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Drawable transformed(ImageRequest request, Bitmap bitmap) {
        for (Transformation transformation : request.transformations) {
            bitmap = transformation.transform(bitmap);
        }
        return new BitmapDrawable(request.context.getResources(), bitmap);
    }
}
