/*
 * Runs a two-finger pedalling game. One finger rests on the pedals area while a second finger
 * swipes up and down. The vertical velocity of that swipe becomes the speed, and it drives a crank
 * animation built from layout margins. In distance mode, a one-second tick adds meters while the
 * swipe is fast enough; a 500 ms tick refreshes the display and keeps the peak speed. Lifting
 * every finger for two seconds calls myfinish, which captures a share card, builds share text and
 * slides the game away; repeat brings the menu back. Shared flags such as yesClick, mainScreen and
 * endGame keep the handlers, timers and slide animations from overlapping.
 */
package com.jallevan.sport.bicycle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.vk.sdk.VKUIHelper;

import java.util.Random;

/**
 * Three views take part in the screen flow. The menu slides out to reveal the inner game view.
 * When a round ends, inner slides out and is hidden. repeat slides the menu back in and makes
 * inner visible again.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * adV.showAD is called after a finished round (except the second), when repeat runs, and when
     * back is pressed on the menu.
     */
    public GAdv adV;
    public Tracker newTracker; //global variable for TRACKER
    public Share shareAll;
    /**
     * WAStat gets requestData in onCreate and showAD(2000) only after the second finished round.
     */
    public SendStat WAStat;
    /**
     * bitmap_share is captured from share_layout in myfinish and passed to every share button. It
     * stays null until the first round ends.
     */
    public Bitmap bitmap_share;
    private RelativeLayout pedals;
    private String share_link="";
    /**
     * mydistance, myspeed and mytopSpeed are formatted by speedRun on each tick and read by
     * myfinish to build sharerText.
     */
    private String mydistance="";
    private String myspeed="";
    private String mytopSpeed="";
    /**
     * level is either "distance" or "speed". The start buttons set it, and the rest of the class
     * compares it against those same literals.
     */
    private String level = "distance";
    /**
     * sharerText stays null until a round finishes or the sh button builds its generic text.
     */
    private String sharerText;

    /**
     * yesClick is false while a slide animation runs. Buttons, myfinish and repeat do nothing
     * until the animation end sets it back to true.
     */
    private boolean yesClick = true;
    /**
     * mainScreen is true while the menu is shown; myfinish returns at once in that state, so a
     * late end-of-round timer has no effect.
     */
    private boolean mainScreen = true;
    /**
     * endGame, when true, makes the touch listener ignore every event. myfinish sets it, and
     * startGame and repeat clear it.
     */
    private boolean endGame = false;
    /**
     * fingerOut is true whenever no second finger is down. speedRun then schedules fingerOutRun,
     * which forces speed back to zero.
     */
    private boolean fingerOut = true;

    /**
     * speed is the second finger's vertical velocity in pixels per millisecond, scaled by 0.8.
     */
    private float speed = 0;
    private float topSpeed = 0;
    /**
     * meters is raised by distanceRun. Depending on its size, the display shows it as a raw count,
     * divided by 100, or divided by 1000.
     */
    private int meters = 0;
    private VelocityTracker mVelocityTracker = null;
    /**
     * direction true grows the pedal margins (left pedal moves down, right pedal moves up); false
     * shrinks them.
     */
    private boolean direction = true;
    /**
     * speedRatio is 0 or 1 and multiplies the per-event step, so a slow swipe freezes the pedals.
     */
    private int speedRatio = 1;

    /**
     * pedals_height is 31% of the measured menu height, set once in the pre-draw pass.
     */
    private int pedals_height;

    /**
     * distanceGame controls whether distanceRun adds meters on its tick; only the distance mode
     * branch in the touch listener changes it.
     */
    private boolean distanceGame = false;
    /**
     * secondFinger gates the move handling, so the animation and speed update only while a second
     * pointer is down.
     */
    private boolean secondFinger = false;

    /**
     * left_02Margin and right_02Margin are the resting offsets of the two crank bars (6.9% of menu
     * height). They also bound the band in which the bars follow the pedals.
     */
    private int left_02Margin = 0;
    private int right_02Margin = 0;

    /**
     * countGames is incremented once per finished round; only the value 2 picks the WAStat ad.
     */
    private int countGames = 0;

    /**
     * These one-element arrays hold the menu's measured size. onPreDraw writes them once, and the
     * touch handler and repeat read them. They stay zero until the first pre-draw.
     */
    final int[] finalHeight = new int[1];
    final int[] finalWidth = new int[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, or the platform throws; the
        // full-screen flag is set at the same early point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both helpers take the activity and must exist before the click listeners below can call
        // them.
        shareAll = new Share(this);
        adV = new GAdv(this);

        // Obtain the shared Tracker instance.
        GoogleAnalyticsApp application = (GoogleAnalyticsApp) getApplication();
        // This cast requires the application class to be GoogleAnalyticsApp; any other application
        // class throws ClassCastException here.
        newTracker = application.getTracker(
                GoogleAnalyticsApp.TrackerName.APP_TRACKER);

        // Sends a screen-view hit on every activity creation, including after a configuration
        // change.
        newTracker.send(new HitBuilders.AppViewBuilder().build());

        WAStat = new SendStat(this);
        WAStat.requestData();

        share_link = getResources().getString(R.string.share_link);

        pedals = (RelativeLayout) findViewById(R.id.pedals);

        //Size the views once the menu has been measured
        final ViewTreeObserver vto = findViewById(R.id.menu).getViewTreeObserver();
        // Every size below is a fraction of the menu's measured height or width, so the layout
        // scales with the screen. For example, a menu height of 1000 gives pedals 500 wide and 310
        // tall, with a top margin of 460.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            // Remove after the first run so it doesn't fire forever
                findViewById(R.id.menu).getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight[0] =  findViewById(R.id.menu).getMeasuredHeight();
                finalWidth[0] = findViewById(R.id.menu).getMeasuredWidth();

                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) findViewById(R.id.share_layout).getLayoutParams();
                // The share card's height is the menu width minus the card's own top and bottom
                // margins. For example, width 720 with 20 px margins gives 680.
                int shh = finalWidth[0]-lp2.topMargin-lp2.bottomMargin;
                findViewById(R.id.share_layout).getLayoutParams().height = shh;

                ((TextView)findViewById(R.id.trackdigts)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (shh*0.08));
                ((TextView)findViewById(R.id.trackdigts_share)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (shh*0.08));

                // isTablet pushes the digits down 12% of the card height on large screens and 15%
                // otherwise; 680 gives 81 px or 102 px.
                if(isTablet(getApplicationContext())){
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts).getLayoutParams();
                    params2.setMargins(0, (int) (shh * 0.12), 0, 0);
                    findViewById(R.id.trackdigts).setLayoutParams(params2);
                } else {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts).getLayoutParams();
                    params2.setMargins(0, (int) (shh * 0.15), 0, 0);
                    findViewById(R.id.trackdigts).setLayoutParams(params2);
                }

                pedals_height = (int)(finalHeight[0]*0.31);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pedals.getLayoutParams();
                params.setMargins(0, (int)(finalHeight[0]*0.46), 0, 0);
                params.width = (int)(finalHeight[0]*0.5);
                params.height = pedals_height;

                pedals.setLayoutParams(params);

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) findViewById(R.id.trackdigts_share).getLayoutParams();
                params3.setMargins(0, (int)(shh * 0.16), 0, 0);
                findViewById(R.id.trackdigts_share).setLayoutParams(params3);

                // left_01 and right_01 mirror each other: the same size, with one anchored by its
                // left margin and the other by its right margin.
                RelativeLayout.LayoutParams left_01 = (RelativeLayout.LayoutParams) findViewById(R.id.left_01).getLayoutParams();
                left_01.width = (int)(finalHeight[0]*0.07);
                left_01.height = (int)(finalHeight[0]*0.02);
                left_01.setMargins((int)(finalHeight[0]*0.103), (int)(finalHeight[0]*0.145), 0, 0);
                findViewById(R.id.left_01).setLayoutParams(left_01);

                RelativeLayout.LayoutParams right_01 = (RelativeLayout.LayoutParams) findViewById(R.id.right_01).getLayoutParams();
                right_01.width = (int)(finalHeight[0]*0.07);
                right_01.height = (int)(finalHeight[0]*0.02);
                right_01.setMargins(0, (int)(finalHeight[0]*0.145),(int)(finalHeight[0]*0.103), 0);
                findViewById(R.id.right_01).setLayoutParams(right_01);

                left_02Margin = (int)(finalHeight[0]*0.069);
                right_02Margin = (int)(finalHeight[0]*0.069);

                // The vertical crank bars are 2% wide and 8% tall. left_02 is placed by its top
                // margin and right_02 by its bottom margin, so equal margin changes move them in
                // opposite screen directions.
                RelativeLayout.LayoutParams left_02 = (RelativeLayout.LayoutParams) findViewById(R.id.left_02).getLayoutParams();
                left_02.width = (int)(finalHeight[0]*0.02);
                left_02.height = (int)(finalHeight[0]*0.08);
                left_02.setMargins((int)(finalHeight[0]*0.1), left_02Margin, 0, 0);
                findViewById(R.id.left_02).setLayoutParams(left_02);

                RelativeLayout.LayoutParams right_02 = (RelativeLayout.LayoutParams) findViewById(R.id.right_02).getLayoutParams();
                right_02.width = (int)(finalHeight[0]*0.02);
                right_02.height = (int)(finalHeight[0]*0.08);
                right_02.setMargins(0, 0,(int)(finalHeight[0]*0.1), right_02Margin);
                findViewById(R.id.right_02).setLayoutParams(right_02);

                // Pedals are 12% by 9% of menu height; the touch handler reads this height to find
                // their travel range.
                findViewById(R.id.left_pedal).getLayoutParams().width = (int)(finalHeight[0]*0.12);
                findViewById(R.id.left_pedal).getLayoutParams().height = (int)(finalHeight[0]*0.09);
                findViewById(R.id.right_pedal).getLayoutParams().width = (int)(finalHeight[0]*0.12);
                findViewById(R.id.right_pedal).getLayoutParams().height = (int)(finalHeight[0]*0.09);

                // Returning true lets the current frame draw with the new sizes.
                return true;
            }
        });

        // Uses whatever sharerText and bitmap_share the last round left; both are null before any
        // round has finished.
        findViewById(R.id.vk).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "vk", sharerText);
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("VK share").build());
                }
            }
        });

        // Builds a generic invitation without a score and stores it in sharerText. vk, share, in
        // and save then reuse it until the next myfinish overwrites it.
        findViewById(R.id.sh).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (yesClick) {
                    sharerText = getString(R.string.iplay)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
                    shareAll.shareButtons(bitmap_share, "sh", sharerText);
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Share menu").build());
                }
            }
        });

        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "share", sharerText);
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Share").build());
                }
            }
        });

        findViewById(R.id.in).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "in", sharerText);
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("INSTA share").build());
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (yesClick) {
                    shareAll.shareButtons(bitmap_share, "save", sharerText);
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Save to gallery").build());
                }
            }
        });

        // repeat has its own yesClick guard, so this button needs none.
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                repeat();
            }
        });

        findViewById(R.id.rate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Rate").build());
                // The market scheme fails with ActivityNotFoundException when no store app can
                // handle it; the catch opens the store page in a browser instead.
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
                } catch (ActivityNotFoundException anfe){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName()))); //open in browser
                }
            }
        });

        // Setting a click listener makes the view clickable, so taps land here rather than on
        // views behind it. The two listeners below do the same for menu and inner.
        findViewById(R.id.loading).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                //swallow clicks on the loading screen
            }
        });

        findViewById(R.id.menu).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                //empty menu screen
            }
        });

        findViewById(R.id.inner).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                //empty inner screen
            }
        });

        // Distance mode starts the digits at "0", matching speedRun's raw format for 100 meters or
        // less.
        findViewById(R.id.button1_start).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Duration").build());
                    ((TextView)findViewById(R.id.trackdigts)).setText("0");
                    ((TextView)findViewById(R.id.trackdigts_share)).setText("0");
                    level = "distance";
                    startGame();
                }
            }
        });

        // Speed mode starts the digits at "0.00", matching speedRun's two-decimal speed format.
        findViewById(R.id.button2_start).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesClick) {
                    newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Speed").build());
                    ((TextView)findViewById(R.id.trackdigts)).setText("0.00");
                    ((TextView)findViewById(R.id.trackdigts_share)).setText("0.00");
                    level = "speed";
                    startGame();
                }
            }
        });

        //touch listener for "pedals" area
        pedals.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once a round has ended, every event is ignored but still consumed by the return
                // true below.
                if (!endGame){
                // pointerId comes from the action index; on POINTER_DOWN it identifies the finger
                // that just landed.
                int index = event.getActionIndex();
                int action = event.getActionMasked();
                int pointerId = event.getPointerId(index);

                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        //add pointer
                        timerHdl.removeCallbacks(timerRun);
                        // The tracker is kept across gestures and cleared, so old movement does
                        // not skew the new velocity.
                        if(mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        } else {
                            mVelocityTracker.clear();
                        }
                        mVelocityTracker.addMovement(event);
                        Log.d("pointer", "down");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (secondFinger) {
                            mVelocityTracker.addMovement(event);
                            // Units of 1 give velocity in pixels per millisecond. For example, 0.5
                            // px/ms becomes speed 0.4; the 0.2 threshold below equals 0.25 px/ms
                            // of raw velocity.
                            mVelocityTracker.computeCurrentVelocity(1);
                            Log.d("myspeed", String.valueOf(Math.abs(VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId))));
                            speed = (float) (Math.abs(VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId))*0.8);
                            // Both modes use the same threshold to start or stop the pedals, but
                            // only distance mode also toggles meter counting.
                            if (level == "speed"){
                                if (speed > 0.2) {
                                    speedRatio = 1;
                                } else {
                                    speedRatio = 0;
                                }
                            } else {
                                if (speed > 0.2) {
                                    speedRatio = 1;
                                    distanceGame = true;
                                } else {
                                    speedRatio = 0;
                                    distanceGame = false;
                                }
                            }

                            RelativeLayout.LayoutParams left_02 = (RelativeLayout.LayoutParams) findViewById(R.id.left_02).getLayoutParams();
                            RelativeLayout.LayoutParams left_pedal = (RelativeLayout.LayoutParams) findViewById(R.id.left_pedal).getLayoutParams();
                            RelativeLayout.LayoutParams right_02 = (RelativeLayout.LayoutParams) findViewById(R.id.right_02).getLayoutParams();
                            RelativeLayout.LayoutParams right_pedal = (RelativeLayout.LayoutParams) findViewById(R.id.right_pedal).getLayoutParams();

                            // The travel range is the area height minus the pedal height. For
                            // example, menu height 1000 gives 310 − 90 = 220 px.
                            int pedals_margin = pedals_height-left_pedal.height;

                            // The step per move event is 3% of the area height while moving: 310 ×
                            // 0.03 = 9.3, truncated to 9 px. It is 0 below the speed threshold.
                            int margin = (int)(pedals_height * 0.03*speedRatio);

                            Log.d("pedals_height1", String.valueOf(findViewById(R.id.left_pedal).getHeight()));
                            Log.d("pedals_height2", String.valueOf(left_pedal.height));

                            // When either pedal reaches the far end, direction flips to shrinking.
                            // At zero or below it flips back, and all four margins snap to their
                            // start values, which removes any overshoot past zero.
                            if ((left_pedal.topMargin >= pedals_margin) || (right_pedal.bottomMargin >= pedals_margin)){
                                direction = false;
                            } else {
                                if ((left_pedal.topMargin <= 0) || (right_pedal.bottomMargin <= 0)){
                                    direction = true;
                                    left_02.topMargin = left_02Margin;
                                    right_02.bottomMargin = right_02Margin;
                                    left_pedal.topMargin = 0;
                                    right_pedal.bottomMargin = 0;
                                }
                            }

                            int lineLMargin = 0;
                            int lineRMargin = 0;

                            // A bar follows its pedal only inside the middle band [offset, range −
                            // offset]; with range 220 and offset 69 that is 69 to 151, and outside
                            // it the bar stays put.
                            if ((left_pedal.topMargin >= left_02Margin) && (left_pedal.topMargin <= (pedals_margin-left_02Margin))){
                                lineLMargin = margin;
                            }

                            if ((right_pedal.bottomMargin >= right_02Margin) && (right_pedal.bottomMargin <= (pedals_margin-right_02Margin))){
                                lineRMargin = margin;
                            }

                            // A bar's height drops to zero while its pedal is within half a pedal
                            // height of mid-travel: 110 ± 45 gives 65 to 155.
                            if ((left_pedal.topMargin >= (pedals_margin/2-left_pedal.height/2)) && (left_pedal.topMargin <= (pedals_margin/2+left_pedal.height/2))){
                                left_02.height = 0;
                            } else {
                                left_02.height = (int) (finalHeight[0]*0.08);
                            }

                            if ((right_pedal.bottomMargin >= (pedals_margin/2-right_pedal.height/2)) && (right_pedal.bottomMargin <= (pedals_margin/2+right_pedal.height/2))){
                                right_02.height = 0;
                            } else {
                                right_02.height = (int) (finalHeight[0]*0.08);
                            }

                            // Each pedal changes by the same step in its own anchor, so while one
                            // descends the other rises.
                            if (!direction){

                                left_02.topMargin = left_02.topMargin-lineLMargin;
                                findViewById(R.id.left_02).setLayoutParams(left_02);

                                left_pedal.topMargin = left_pedal.topMargin-margin;
                                findViewById(R.id.left_pedal).setLayoutParams(left_pedal);

                                right_02.bottomMargin = right_02.bottomMargin-lineRMargin;
                                findViewById(R.id.right_02).setLayoutParams(right_02);

                                right_pedal.bottomMargin = right_pedal.bottomMargin-margin;
                                findViewById(R.id.right_pedal).setLayoutParams(right_pedal);
                            } else {

                                left_02.topMargin = left_02.topMargin+lineLMargin;
                                findViewById(R.id.left_02).setLayoutParams(left_02);

                                left_pedal.topMargin = left_pedal.topMargin+margin;
                                findViewById(R.id.left_pedal).setLayoutParams(left_pedal);

                                right_02.bottomMargin = right_02.bottomMargin+lineRMargin;
                                findViewById(R.id.right_02).setLayoutParams(right_02);

                                right_pedal.bottomMargin = right_pedal.bottomMargin+margin;
                                findViewById(R.id.right_pedal).setLayoutParams(right_pedal);
                            }

                        }
                        break;
                    // Lifting the last finger schedules myfinish in 2 s, unless a new ACTION_DOWN
                    // cancels it first.
                    case MotionEvent.ACTION_UP:
                        timerHdl.postDelayed(timerRun, 2000);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only pointer id 1 counts as the second finger; further fingers do not
                        // start another meter tick. Meter ticks begin 100 ms after it lands.
                        if (pointerId == 1) {
                            fingerOut = false;
                            distanceHdl.postDelayed(distanceRun, 100);
                            secondFinger = true;
                        }
                        break;
                    // Any non-last finger lifting clears secondFinger and marks fingerOut. Only
                    // distance mode also stops the meter ticks.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (level == "distance") {
                            distanceHdl.removeCallbacks(distanceRun);
                        }
                        secondFinger = false;
                        fingerOut = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // The tracker is released here; the next ACTION_DOWN obtains a fresh one.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                        break;
                    }
                }
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });

    }

    private Handler distanceHdl = new Handler();
    /**
     * nextInt(2) + 1 yields 1 or 2 meters per second while distanceGame holds. The runnable
     * reposts itself on every tick and stops only when a POINTER_UP in distance mode, myfinish or
     * repeat removes it.
     */
    private Runnable distanceRun = new Runnable() {
        @Override
        public void run() {
            if (distanceGame) {
                Random rand = new Random();
                int n = rand.nextInt(2) + 1;
                meters = meters+n;
            }
            distanceHdl.postDelayed(this, 1000); 	//set timer 1 second.
        }
    };

    private Handler speedHdl = new Handler();
    private Runnable speedRun = new Runnable() {
        @Override
        public void run() {
            // Ticks every 500 ms from startGame() until myfinish() removes it. topSpeed keeps the
            // round's peak speed for the share card, while the main display shows the current
            // speed.
            if (speed < 0){
                speed = 0;
            }

            if (topSpeed < speed){
                topSpeed = speed;
            }

            // While no second finger is down, each tick queues fingerOutRun 100 ms ahead to force
            // speed to zero. Once a finger returns, it is removed.
            if (fingerOut) {
                fingerOutHdl.postDelayed(fingerOutRun, 100);
            } else {
                fingerOutHdl.removeCallbacks(fingerOutRun);
            }

            // Up to 100 meters shows the raw count, 101 to 1000 shows meters / 100, and above 1000
            // shows meters / 1000. For example, 250 gives "2.50" and 1500 gives "1.50", each with
            // its own unit image.
            if (level == "distance") {
                if (meters > 100 && meters <= 1000) {
                    ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_m);
                    mydistance = String.format("%.2f", meters / 100f);
                    ((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
                    ((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
                } else if (meters > 1000) {
                    ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_km);
                    mydistance = String.format("%.2f", meters / 1000f);
                    ((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
                    ((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
                } else {
                    ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.duration_cm);
                    mydistance = String.valueOf(meters);
                    ((TextView) findViewById(R.id.trackdigts)).setText(mydistance);
                    ((TextView) findViewById(R.id.trackdigts_share)).setText(mydistance);
                }
            } else {
                ((ImageView) findViewById(R.id.runtrack)).setImageResource(R.mipmap.speed_01);
                myspeed = String.format("%.2f", speed);
                // Commas are replaced with dots, so a locale that formats decimals with a comma
                // still shows "0.42".
                myspeed = myspeed.replace(',', '.');
                mytopSpeed = String.format("%.2f", topSpeed);
                mytopSpeed = mytopSpeed.replace(',', '.');
                ((TextView) findViewById(R.id.trackdigts)).setText(myspeed);
                ((TextView) findViewById(R.id.trackdigts_share)).setText(mytopSpeed);
            }
            speedHdl.postDelayed(this, 500); 	//set timer 0.5 second.
        }
    };

    private Handler timerHdl = new Handler();
    /**
     * Fires 2 s after the last finger lifts and ends the round.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            myfinish();
        }
    };

    private Handler fingerOutHdl = new Handler();
    /**
     * Keeps zeroing speed every 500 ms until speedRun removes it when a second finger is back.
     */
    private Runnable fingerOutRun = new Runnable() {
        @Override
        public void run() {
            speed = 0;
            fingerOutHdl.postDelayed(this, 500);
        }
    };

    /**
     * Blocks clicks for the slide, starts the display tick and resets the counters. Meter ticks do
     * not start until a second finger lands.
     */
    public void startGame() {
            yesClick = false;
            mainScreen = false;
            endGame = false;

            // The tick runs 10 ms later on this same thread, after this method has returned, so it
            // already sees the zeroed counters.
            speedHdl.postDelayed(speedRun, 10);
            speed = 0;
            topSpeed = 0;
            meters = 0;

            // A 10 ms slide snaps inner back into place after the previous round slid it out. The
            // menu then slides out over 500 ms, becomes invisible and re-enables clicks.
            YoYo.with(Techniques.SlideInLeft).duration(10).playOn(findViewById(R.id.inner));

            YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    yesClick = true;
                    findViewById(R.id.menu).setVisibility(FrameLayout.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(findViewById(R.id.menu));

    }

    public void myfinish() {
        // Runs only from the game screen and outside animations; a call during a slide or on the
        // menu is dropped.
        if (!mainScreen) {
            if (yesClick) {
                countGames++;
                // The share backdrop and text use the same thresholds as speedRun. They read
                // mydistance or mytopSpeed as last formatted, which can be up to 500 ms old.
                if (level == "speed"){
                    ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.speed_01_share);
                    sharerText = getString(R.string.ispeed)+" "+mytopSpeed+getString(R.string.kilometersperhour)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
                } else {
                    if (meters > 100 && meters <= 1000) {
                        ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.duration_m_share);
                        sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.meters)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
                    } else {
                        if (meters > 1000) {
                            ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.duration_km_share);
                            sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.kilometers)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
                        } else {
                            ((ImageView)findViewById(R.id.share_back)).setImageResource(R.mipmap.duration_cm_share);
                            sharerText = getString(R.string.idistance) + " " + mydistance + getString(R.string.cmeters)+" "+getString(R.string.inapp)+" "+getString(R.string.app_name)+" "+getString(R.string.hash)+" "+share_link;
                        }
                    }
                }
                // The card is copied out of the drawing cache before the cache is turned off
                // again.
                findViewById(R.id.share_layout).setDrawingCacheEnabled(true);
                bitmap_share = Bitmap.createBitmap(findViewById(R.id.share_layout).getDrawingCache());
                findViewById(R.id.share_layout).setDrawingCacheEnabled(false);

                // Stops meter ticks so nothing is added after the round is scored.
                distanceHdl.removeCallbacks(distanceRun);

                yesClick = false;

                YoYo.with(Techniques.SlideOutLeft).duration(500).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        yesClick = true;
                        findViewById(R.id.inner).setVisibility(FrameLayout.INVISIBLE);
                    // The second finished round uses WAStat.showAD(2000); every other round uses
                    // adV.showAD. Either runs only after inner has slid out and been hidden.
                    if (countGames == 2) {
                        WAStat.showAD(2000);
                    } else {
                        adV.showAD();
                    }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(findViewById(R.id.inner));
                        // These run at once, not after the slide, so touch input and display
                        // updates stop while inner is still animating.
                        endGame = true;
                        speedHdl.removeCallbacks(speedRun);

            }
        }
    }

    /**
     * Clears round state, stops the tick runnables and restores the crank layout to the values
     * from onPreDraw. It then slides the menu back in and makes inner visible for the next
     * startGame. A pending end-of-round timer may still fire later; myfinish ignores it because
     * mainScreen is now true.
     */
    public void repeat(){
        if (yesClick) {
            yesClick = false;
            newTracker.send(new HitBuilders.EventBuilder().setCategory("Click button").setAction("Back").build());
            adV.showAD();
            endGame = false;
            mainScreen = true;
            meters = 0;
            speed = 0;
            topSpeed = 0;
            speedHdl.removeCallbacks(speedRun);
            distanceHdl.removeCallbacks(distanceRun);

            RelativeLayout.LayoutParams left_02 = (RelativeLayout.LayoutParams) findViewById(R.id.left_02).getLayoutParams();
            RelativeLayout.LayoutParams left_pedal = (RelativeLayout.LayoutParams) findViewById(R.id.left_pedal).getLayoutParams();
            RelativeLayout.LayoutParams right_02 = (RelativeLayout.LayoutParams) findViewById(R.id.right_02).getLayoutParams();
            RelativeLayout.LayoutParams right_pedal = (RelativeLayout.LayoutParams) findViewById(R.id.right_pedal).getLayoutParams();

            left_02.topMargin = left_02Margin;
            right_02.bottomMargin = right_02Margin;
            // Bar height is restored because the touch handler may have left it at zero near
            // mid-travel.
            left_02.height = (int) (finalHeight[0]*0.08);
            right_02.height = (int) (finalHeight[0]*0.08);
            left_pedal.topMargin = 0;
            right_pedal.bottomMargin = 0;

            findViewById(R.id.left_02).setLayoutParams(left_02);
            findViewById(R.id.left_pedal).setLayoutParams(left_pedal);
            findViewById(R.id.right_02).setLayoutParams(right_02);
            findViewById(R.id.right_pedal).setLayoutParams(right_pedal);

            findViewById(R.id.menu).setVisibility(FrameLayout.VISIBLE);

            YoYo.with(Techniques.SlideInLeft).duration(500).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    yesClick = true;
                    findViewById(R.id.inner).setVisibility(FrameLayout.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(findViewById(R.id.menu));

        }
    }

    //catch onBackPressed
    @Override
    public void onBackPressed() {
        // An invisible menu means the game or share screen is showing, so back returns to the
        // menu. On the menu, back takes the default action and then calls adV.showAD.
        if (findViewById(R.id.menu).getVisibility() == FrameLayout.INVISIBLE) {
            repeat();
        } else {
            super.onBackPressed();
            adV.showAD();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume and destroy to the Share helper's VK methods.
        shareAll.resumeVK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shareAll.destroyVK();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop reports let the analytics library track how long the activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result straight to VKUIHelper; the superclass method is not called.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; large and xlarge screens both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
