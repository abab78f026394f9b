/*
 * Static helpers that read the given context's display metrics and resources: one converts dp to
 * whole pixels, and one turns base64 image data into a rotated drawable. Nothing is cached, so
 * each call reads the context again.
 */
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;

public class DisplayUtils {

    /**
     * Pixels per dp of the context's display.
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The given dp in pixels for the view's context, rounded.
     */
    public static int dpToPx(View view, float dp) {
        // Math.round rounds halves up. At density 2.0, 10.5 dp gives 21.0, which is 21 pixels, and
        // 0.25 dp gives 0.5, which rounds to 1.
        return Math.round(getScreenDensity(view.getContext()) * dp);
    }

    /**
     * Decodes a base64 PNG, turns it by the given rotation in degrees and wraps it for the
     * context's resources. The flags go to Base64 and the filter to the rotating createBitmap.
     */
    public static BitmapDrawable createBitmapDrawable(Context context,
                                                      String base64,
                                                      boolean filter,
                                                      int flags,
                                                      float rotation) {
        // Base64.decode throws IllegalArgumentException when the text is not valid base64 under
        // the given flags.
        byte[] bytes = Base64.decode(base64, flags);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // createBitmap sizes the result to the bounds of the rotated image, so a 35 by 50 bitmap
        // turned by 90 degrees comes out 50 by 35.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
