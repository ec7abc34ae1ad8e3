package com.jallevan.sport.bicycle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start report and the house ad on the second round, with the stand-in server of stubs/ on
 * the port of the stat_server setting, and with no server.
 */
public class SendStatTest extends AppTest {

    @Override
    public void start() throws Exception {
        // each test starts the app itself, once the server is up or known to be absent
    }

    @Test
    public void secondRoundShowsTheServersAd() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StatServer.java", "8089", "Ride with us", "http://127.0.0.1/ride")
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            assertEquals("listening on 8089", out.readLine());
            super.start();
            assertEquals("report 1 from com.jallevan.sport.bicycle en", out.readLine());
            // the server prints once its answer is sent; give the app's thread time to read it
            Thread.sleep(500);

            playRound();
            click(R.id.back);
            idle(600);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            playRound();
            idle(2000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Ride with us", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse("http://127.0.0.1/ride"), open.getData());
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void noServerNoDialog() throws Exception {
        super.start();
        playRound();
        click(R.id.back);
        idle(600);
        ShadowLog.clear();
        playRound();
        idle(2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the second round's ad is the statistics server's, not the interstitial
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("The interstitial has not loaded.")));
    }
}
