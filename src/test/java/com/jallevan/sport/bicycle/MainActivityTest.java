/*
 * Drives MainActivity end to end through AppTest's helpers and checks what a user would see. It
 * covers sizes derived from the menu's height, the distance counter switching units, the speed
 * readout with its peak, and the pedals moving between their ends. It also covers recovery after a
 * cancelled touch, the share card built at a round's end, back navigation resetting a round, and
 * the rate button's store link with its web fallback. Time passes only through idle(), which
 * advances the main looper's clock and runs whatever falls due in that span.
 */
package com.jallevan.sport.bicycle;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Only valid for children of a RelativeLayout; for any other parent the cast fails.
     */
    private RelativeLayout.LayoutParams params(int id) {
        return (RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams();
    }

    /**
     * The resource id that the ImageView's current drawable was created from, as recorded by
     * Robolectric's shadow, so images can be compared with R.mipmap ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The messages waiting in the main thread's queue. */
    private int queued() {
        // A one-element array, because the lambda cannot assign a local. Each dump line holding
        // "Message " counts as one queued message.
        int[] count = new int[1];
        Looper.getMainLooper().dump(line -> count[0] += line.contains("Message ") ? 1 : 0, "");
        return count[0];
    }

    @Test
    public void launchShowsTheMenuSizedFromItsHeight() throws Exception {
        assertTrue(activity.getApplication() instanceof GoogleAnalyticsApp);
        assertTrue(activity.findViewById(R.id.menu).isShown());
        assertTrue(activity.findViewById(R.id.button1_start).isShown());
        assertTrue(activity.findViewById(R.id.button2_start).isShown());

        int height = activity.findViewById(R.id.menu).getHeight();
        assertTrue(height > 0);
        // The pedal area is 31% of the menu height high, 50% wide and 46% down from the top, each
        // truncated to int; a height of 1000 gives 310, 500 and 460.
        assertEquals((int) (height * 0.31), params(R.id.pedals).height);
        assertEquals((int) (height * 0.5), params(R.id.pedals).width);
        assertEquals((int) (height * 0.46), params(R.id.pedals).topMargin);
        assertEquals(params(R.id.pedals).height, activity.findViewById(R.id.pedals).getHeight());
        RelativeLayout.LayoutParams card = params(R.id.share_layout);
        // The card's height is the menu's width minus the card's own top and bottom margins.
        assertEquals(activity.findViewById(R.id.menu).getWidth() - card.topMargin - card.bottomMargin, card.height);
        // A screen view hit has been logged by the dry-run analytics.
        assertTrue(logged("t=screenview"));
    }

    @Test
    public void distanceGrowsWhilePedallingFastInCmMetresAndKilometres() throws Exception {
        startRound(R.id.button1_start);
        assertTrue(logged("ea=Duration"));
        press();
        // Five 20-pixel moves 10 ms apart with two fingers, then 3 s of idling for the counter to
        // tick.
        pedal(5, 20, 2);
        idle(3000);
        int cm = Integer.parseInt(text(R.id.trackdigts));
        assertTrue("3 ticks give 3 to 6, got " + cm, cm >= 3 && cm <= 6);
        assertEquals(text(R.id.trackdigts), text(R.id.trackdigts_share));
        assertEquals(R.mipmap.duration_cm, image(R.id.runtrack));

        // too slow: the counter stops
        pedal(30, 1, 2);
        // A 1-pixel step every 10 ms is the slow pace; the value read now must not change over the
        // next 3 s.
        String slow = text(R.id.trackdigts);
        idle(3000);
        assertEquals(slow, text(R.id.trackdigts));

        pedal(5, 20, 2);
        // After fast pedalling and 110 s more, the count is expected as metres, 1.00 to 2.99, with
        // the metre icon.
        idle(110000);
        assertTrue(text(R.id.trackdigts), text(R.id.trackdigts).matches("[1-2]\\.\\d\\d"));
        assertEquals(text(R.id.trackdigts), text(R.id.trackdigts_share));
        assertEquals(R.mipmap.duration_m, image(R.id.runtrack));

        // over 1000 the counter is shown in kilometres, on the card too
        idle(1000000);
        assertTrue(text(R.id.trackdigts), text(R.id.trackdigts).matches("[1-2]\\.\\d\\d"));
        assertEquals(R.mipmap.duration_km, image(R.id.runtrack));
        // Lifting ends the round 2 s later, and the extra 600 ms lets the slide to the card
        // finish; the card then carries the km background.
        lift();
        idle(2000 + 600);
        assertEquals(R.mipmap.duration_km_share, image(R.id.share_back));
        click(R.id.share);
        // The share button opens a chooser, and the text sits on the intent it wraps under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I rode " + text(R.id.trackdigts_share) + " km "));
    }

    @Test
    public void speedShowsCurrentAndPeakWithADot() {
        Locale locale = Locale.getDefault();
        // The German default locale writes decimals with a comma, so the dot checks below show
        // that the readout is formatted independently of the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            startRound(R.id.button2_start);
            // one finger: moves count for nothing
            firstFinger();
            pedal(20, 30, 1);
            idle(600);
            assertEquals("0.00", text(R.id.trackdigts));
            // The left pedal stays at its start end when only one finger moved.
            assertEquals(0, params(R.id.left_pedal).topMargin);

            secondFinger();
            // Fast 30-pixel moves, then slower 5-pixel ones. The current speed must drop below the
            // peak kept from the fast part, and both must still print with a dot.
            pedal(50, 30, 2);
            idle(500);
            pedal(50, 5, 2);
            idle(500);
            String current = text(R.id.trackdigts);
            String peak = text(R.id.trackdigts_share);
            assertTrue(current, current.matches("\\d+\\.\\d\\d"));
            assertTrue(peak, peak.matches("\\d+\\.\\d\\d"));
            assertTrue(current + " < " + peak, Float.parseFloat(current) > 0 && Float.parseFloat(current) < Float.parseFloat(peak));
            assertEquals(R.mipmap.speed_01, image(R.id.runtrack));
        } finally {
            // Restored in finally so that a failure does not leave the German locale set for later
            // tests in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pedalsMoveAndFlipAtTheEnds() {
        startRound(R.id.button1_start);
        press();
        // Travel is the pedal area's height less one pedal's height, the farthest the left pedal's
        // top margin can go.
        int travel = activity.findViewById(R.id.pedals).getLayoutParams().height - params(R.id.left_pedal).height;
        int line = params(R.id.left_02).topMargin;
        List<Integer> left = new ArrayList<>();
        boolean lineMoved = false;
        for (int i = 0; i < 80; i++) {
            pedal(1, 20, 2);
            left.add(params(R.id.left_pedal).topMargin);
            // The pedals mirror each other: the left one's top margin equals the right one's
            // bottom margin at every step.
            assertEquals(params(R.id.left_pedal).topMargin, params(R.id.right_pedal).bottomMargin);
            lineMoved |= params(R.id.left_02).topMargin != line;
        }
        // Index of the first highest margin, where the pedal turned at the far end.
        int top = left.indexOf(Collections.max(left));
        assertTrue(left.get(1) > left.get(0));
        assertTrue(left.get(top) >= travel);
        // back down to the start end, then up again
        int bottom = left.subList(top, left.size()).indexOf(0) + top;
        assertTrue(bottom > top && left.get(left.size() - 1) > 0);
        assertTrue("the crank line moved", lineMoved);
    }

    @Test
    public void aCancelledGestureLeavesTheNextOneWorking() {
        startRound(R.id.button1_start);
        firstFinger();
        // A cancel after one finger. The two-finger gesture that follows must still move the
        // pedal, and the final cancel must not throw.
        touch(MotionEvent.ACTION_CANCEL, 1);
        press();
        pedal(5, 20, 2);
        assertTrue(params(R.id.left_pedal).topMargin > 0);
        touch(MotionEvent.ACTION_CANCEL, 2);
    }

    @Test
    public void roundEndBuildsTheCardAndSlidesTheGameOut() {
        playRound();
        // bitmap_share is the activity's rendered card, expected at exactly the share layout's
        // size.
        assertNotNull(activity.bitmap_share);
        View card = activity.findViewById(R.id.share_layout);
        assertEquals(card.getWidth(), activity.bitmap_share.getWidth());
        assertEquals(card.getHeight(), activity.bitmap_share.getHeight());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.inner).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertTrue(activity.findViewById(R.id.vk).isShown());
        assertEquals(R.mipmap.duration_cm_share, image(R.id.share_back));

        // the card's buttons now take the share text, with the round's figure and unit
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I rode " + text(R.id.trackdigts_share) + " cm in the app Bicycle #bicycle " + activity.getString(R.string.share_link),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backReturnsToTheMenuAndResets() {
        playRound();
        click(R.id.back);
        idle(600);
        assertTrue(activity.findViewById(R.id.menu).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inner).getVisibility());

        // Back during a speed round, right after the fingers lift
        startRound(R.id.button2_start);
        press();
        pedal(10, 20, 2);
        lift();
        // Back is pressed right after lifting, before the round's 2 s end has run.
        activity.onBackPressed();
        idle(600);
        assertTrue(activity.findViewById(R.id.menu).isShown());
        // Reset means both pedals are at 0 and the crank line is back at 6.9% of the menu height,
        // 69 for a height of 1000.
        assertEquals(0, params(R.id.left_pedal).topMargin);
        assertEquals(0, params(R.id.right_pedal).bottomMargin);
        assertEquals((int) (activity.findViewById(R.id.menu).getHeight() * 0.069), params(R.id.left_02).topMargin);
        // the round stops with it: the menu runs nothing of it, and a distance round counts only its own pedalling
        int queued = queued();
        idle(10000);
        assertTrue(queued() <= queued);
        startRound(R.id.button1_start);
        // Without pedalling, a new distance round still reads 0 after 3 s, so nothing carried over
        // from the speed round.
        idle(3000);
        assertEquals("0", text(R.id.trackdigts));
        activity.onBackPressed();
        idle(600);

        // The second back, pressed from the menu, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrTheWebPage() {
        click(R.id.rate);
        // The first press resolves to the market link, since with checkActivities off every intent
        // starts.
        assertEquals(Uri.parse("market://details?id=com.jallevan.sport.bicycle"), shadowOf(activity).getNextStartedActivity().getData());

        // no store app: the web address
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.jallevan.sport.bicycle");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Now only the web address resolves. checkActivities(true) makes starting the unresolved
        // market intent throw, so rate has to fall back to the web Uri.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.rate);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
