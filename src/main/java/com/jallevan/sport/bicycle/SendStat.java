/*
 * Reports the app's start to the statistics server on a background thread, sending the app's
 * package name and the device language, and keeps the house ad from the JSON answer in a volatile
 * field. showAD() later reads that field on the main thread after a delay. If an ad has arrived by
 * then, it shows the ad in a dialog whose positive button opens the ad's link. requestData() has
 * to run first; if no answer has come, or the answer held no usable ad, showAD() shows nothing.
 */
package com.jallevan.sport.bicycle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/**
 * Reports the app's start to the statistics server, whose address is the stat_server resource.
 * The server answers a house ad as JSON ({"text": ..., "link": ...}), which showAD() shows.
 */
public class SendStat {

    private Activity activity;
    /**
     * The kept ad, or null while the server has given nothing usable.
     */
    private volatile String[] ad = null;

    public SendStat(Activity activity) {
        this.activity = activity;
    }

    public void requestData() {
        // The two parameters are added to the stat_server address; an English locale on this
        // package gives app=com.jallevan.sport.bicycle and lang=en.
        final String address = Uri.parse(activity.getString(R.string.stat_server)).buildUpon()
                .appendQueryParameter("app", activity.getPackageName())
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build().toString();
        // Network access is not allowed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // Both timeouts are 5 s, so a missing or silent server ends the thread with an
                    // exception instead of keeping it waiting.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    // The \A delimiter matches only at the start of the input, so next() returns
                    // the whole body as one token; an empty body has no token and is read as {}.
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    JSONObject answer = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                    in.close();
                    // optString gives an empty string for a missing key, so an ad is kept only
                    // when both text and link are present and non-empty; otherwise ad keeps its
                    // earlier value.
                    String text = answer.optString("text");
                    String link = answer.optString("link");
                    if (!text.isEmpty() && !link.isEmpty()) {
                        // A new array is assigned whole, so the main thread, reading the volatile
                        // field, sees either no ad or a complete pair.
                        ad = new String[]{text, link};
                    }
                } catch (Exception e) {
                    //no server or no usable answer: nothing is kept
                    Log.d("SendStat", String.valueOf(e));
                }
            }
        }).start();
    }

    /**
     * The Handler belongs to the calling thread's Looper, so this has to be called from a thread
     * that has one, such as the main thread.
     */
    public void showAD(int ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is read once into a local, so the null check and the click listener
                // use the same pair even if the background thread replaces it meanwhile.
                final String[] shown = ad;
                if (shown == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(shown[0])
                        .setPositiveButton(R.string.ad_open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown[1])));
                            }
                        })
                        .setNegativeButton(R.string.ad_close, null)
                        .show();
            }
        }, ms);
    }
}
