package com.normerel.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    /**
     * Draws the drawable, centred at its own size, into a circle as wide as its shorter side.
     * A drawable without an intrinsic size is drawn 1 px wide.
     */
    public static Bitmap getCroppedBitmap(Drawable drawable) {
        final int width = Math.max(drawable.getIntrinsicWidth(), 1);
        final int height = Math.max(drawable.getIntrinsicHeight(), 1);
        final int size = Math.min(width, height);

        final Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final int left = (size - width) / 2;
        final int top = (size - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(new Canvas(square));

        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the drawable's pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, paint);
        return output;
    }
}
