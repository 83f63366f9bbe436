package com.quaronex.smarttown.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of an image to a circle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = cropCircle(source, Bitmap.createBitmap(
                Math.min(source.getWidth(), source.getHeight()),
                Math.min(source.getWidth(), source.getHeight()),
                Bitmap.Config.ARGB_8888));
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }

    /**
     * Draws the centre square of source as a circle into target, whose size is the square's side.
     * Shared with CircleTransform2.
     */
    static Bitmap cropCircle(Bitmap source, Bitmap target) {
        int size = target.getWidth();
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);

        float radius = size / 2f;
        new Canvas(target).drawCircle(radius, radius, radius, paint);
        return target;
    }
}
