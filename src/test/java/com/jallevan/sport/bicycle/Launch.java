/*
 * Renders the app without a device in a single test. The activity is built and set up, and the
 * main looper is idled so queued work runs. The texts of the uppermost shown screen are then
 * printed, and the whole content view is drawn into a bitmap that is written out as a PNG. Native
 * graphics mode makes drawing produce real pixels, and the qualifiers fix a screen of 360 by 640
 * dp at twice density.
 */
package com.jallevan.sport.bicycle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its launcher activity on a phone-sized screen, prints what the
 * screen shows and writes it to target/screen.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main thread during setup, so the printed texts and the
        // drawing show the state after them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(android.R.id.content);
        System.out.println("Screen of " + activity.getString(R.string.app_name) + ":");
        // The content view's first child is taken to be the container whose children are the
        // stacked screens.
        print((ViewGroup) ((ViewGroup) root).getChildAt(0));

        // The bitmap takes the content view's laid-out size; createBitmap throws on a zero width
        // or height, so the view has to have been laid out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // there or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Wrote target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    /**
     * Prints the texts of the topmost screen that is shown; the screens lie on top of each other.
     */
    private void print(ViewGroup screens) {
        // Walks from the last child down because later children are drawn on top. A screen counts
        // as shown only if it is visible and not shifted sideways, since screens are moved away by
        // translation.
        for (int i = screens.getChildCount() - 1; i >= 0; i--) {
            View screen = screens.getChildAt(i);
            if (screen.getVisibility() == View.VISIBLE && screen.getTranslationX() == 0) {
                printTexts(screen);
                return;
            }
        }
    }

    /**
     * Depth first: a hidden view hides its whole subtree. Buttons are TextViews too, so their
     * labels are printed under their own class name.
     */
    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
