/*
 * Makes a circular avatar: on each call, getBitmap paints the stored bitmap through a shader onto
 * a new transparent square, clipped to a centred circle.
 */
package com.jalverex.sdk.othersource;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops an avatar bitmap to a circle: the largest centred circle of the image, on a transparent
 * square.
 */
public class RoundedAvatarDrawable {

    private Bitmap mBitmap;

    public RoundedAvatarDrawable() {
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * A new square bitmap as wide as the shorter side of the one set; null when none is set
     * (Volley sets a null bitmap to clear the view).
     */
    public Bitmap getBitmap() {
        if (mBitmap == null) {
            return null;
        }

        // The circle fits the shorter side; the rest of the image is cropped away.
        int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // The shader is moved so the centre of the image falls in the centre of the circle.
        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // For example, a 200x100 bitmap gives a size of 100 and a shift of -50 on x and 0 on y, so
        // the middle 100 columns fill the square.
        matrix.setTranslate(-(mBitmap.getWidth() - size) / 2f, -(mBitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Pixels outside the circle stay transparent, because the new ARGB_8888 bitmap starts out
        // cleared.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
