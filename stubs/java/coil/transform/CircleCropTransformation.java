// Stand-in for Coil's CircleCropTransformation (library not available here): the centred largest circle.
package coil.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleCropTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap input) {
        int size = Math.min(input.getWidth(), input.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix offset = new Matrix();
        offset.setTranslate(-(input.getWidth() - size) / 2f, -(input.getHeight() - size) / 2f);
        shader.setLocalMatrix(offset);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        return output;
    }
}
