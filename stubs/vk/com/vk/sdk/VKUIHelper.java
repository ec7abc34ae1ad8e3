// Stand-in for the VK SDK's VKUIHelper. VK SDK 1.6.5, the oldest that Maven Central serves, has no
// VKUIHelper.onActivityResult, which MainActivity calls; the build leaves the SDK's own class out for
// this one. It keeps the members that the SDK itself calls and hands results on to VKSdk.
package com.vk.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.vk.sdk.api.VKError;

public class VKUIHelper {

    private static Context applicationContext;

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Scales the bitmap to the given height, keeping its proportions, and rounds its corners by
     * the given radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int height, int radius) {
        int width = Math.max(1, bitmap.getWidth() * height / Math.max(1, bitmap.getHeight()));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /**
     * Hands an activity result to the SDK, which finishes its login flow with it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                //the SDK keeps the token itself
            }

            @Override
            public void onError(VKError error) {
                //the login was cancelled or failed
            }
        });
    }
}
