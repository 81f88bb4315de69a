/*
 * Makes a circular copy of a bitmap of the same size. With a border, the original is drawn first
 * and a very wide white ring paints over everything outside the inscribed circle, so the corners
 * come out opaque white. Without a border, a white disc is drawn as a mask and the bitmap is
 * composited into it, so the corners stay transparent. Any exception during drawing makes it
 * return null instead of a bitmap.
 */
package com.ixvebex.vokTrainer.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapUtils {
    public static Bitmap makeCircle(Bitmap bitmap, boolean withBorder) {
        try {

            // ARGB_8888 keeps an alpha channel, which the transparent corners of the borderless
            // case need.
            Bitmap roundedImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedImage);
            final Paint paint = new Paint();

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            paint.setAntiAlias(true);

            // The white fill is fully covered later in border mode; the transparent fill gives the
            // borderless mask a clear background.
            if (withBorder)
                canvas.drawARGB(255, 255, 255, 255);
            else
                canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(Color.WHITE);

            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            if (withBorder) {
                canvas.drawBitmap(bitmap, rect, rect, paint);

                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(width);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);

                // The stroke is as wide as the bitmap and centred on radius width/2 plus half the
                // shorter side, so it whitens everything outside the inscribed circle. For
                // 100x100, it covers 50..150 from the centre.
                canvas.drawCircle(0.5f * width, 0.5f * height, width * 0.5f + (height > width ? width * 0.5f : height * 0.5f), paint);
            } else {

                // The radius is half the shorter side, so the disc fits inside a non-square
                // bitmap.
                canvas.drawCircle(0.5f * width, 0.5f * height, (height > width ? width * 0.5f : height * 0.5f), paint);
                // SRC_IN keeps bitmap pixels only where the disc is already opaque; without it the
                // whole rectangle would be copied.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
            }

            return roundedImage;
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Null and recycled bitmaps both count as unusable.
     */
    public static boolean isUsable(Bitmap image) {
        return (image != null) && !image.isRecycled();
    }
}
