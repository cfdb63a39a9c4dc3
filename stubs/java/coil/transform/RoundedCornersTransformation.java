// Stand-in for Coil's RoundedCornersTransformation (library not available here): all four corners rounded by
// the radius in pixels.
package coil.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCornersTransformation implements Transformation {
    private final float radius;

    public RoundedCornersTransformation(float radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap input) {
        // The output keeps the input's own width and height, whereas Coil's version also scales
        // and crops the image to the requested size.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, input.getWidth(), input.getHeight()), radius, radius, paint);
        return output;
    }
}
