package com.jallevan.sport.bicycle;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does and plays it as a user does: clicks on the real buttons and
 * two fingers on the pedals area. Analytics runs dry, so its hits are only logged.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    private long downTime;
    private float y = 10;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the folders it resolved in a static cache, while each test gets new
        // ones.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts a round from the menu and waits until the menu has slid out. */
    void startRound(int button) {
        click(button);
        idle(600);
    }

    /** Puts the first finger, then the second (pointer id 1), on the pedals. */
    void press() {
        firstFinger();
        secondFinger();
    }

    void secondFinger() {
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
    }

    void firstFinger() {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 1);
    }

    /** Moves the fingers down by step pixels every 10 ms. */
    void pedal(int moves, float step, int fingers) {
        for (int i = 0; i < moves; i++) {
            idle(10);
            y += step;
            touch(MotionEvent.ACTION_MOVE, fingers);
        }
    }

    /** Lifts the second finger, then the first. */
    void lift() {
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        touch(MotionEvent.ACTION_UP, 1);
    }

    /** A distance round of about a second, which ends 2 s after the fingers lift. */
    void playRound() {
        startRound(R.id.button1_start);
        press();
        pedal(100, 20, 2);
        lift();
        idle(2000 + 600);
    }

    void touch(int action, int fingers) {
        PointerProperties[] properties = new PointerProperties[fingers];
        PointerCoords[] coords = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = 20 + 100 * i;
            coords[i].y = y;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.findViewById(R.id.pedals).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether a log line holds the text; waits up to 5 s for what other threads log. */
    boolean logged(String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(100);
            idle(0);
        }
        return false;
    }
}
