/*
 * Turns one share request into the action its kind string names: a plain-text chooser, a chooser
 * or a direct send to one package with the card attached as a PNG, a gallery insert followed by a
 * toast, or a post through the VK SDK. The VK path is split in two because logging in leaves the
 * activity. The card and text are kept in fields, and resumeVK() posts them once the activity is
 * back and logged in, then clears them. destroyVK() clears them without posting.
 */
package com.jallevan.sport.bicycle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The share buttons. "sh" shares the invite text, "share" and "in" the round's card with its
 * text, "save" puts the card into the gallery and "vk" posts it through the VK SDK.
 */
public class Share {

    private Activity activity;
    /**
     * The card and text waiting for the VK login. resumeVK() shares them once the login result
     * has come back.
     */
    private Bitmap vkBitmap;
    private String vkText;

    public Share(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any kind other than sh, vk and save falls into the last branch, so share and any unknown
     * kind both open the image chooser. kind must not be null, as equals is called on it.
     */
    public void shareButtons(Bitmap bitmap, String kind, String text) {
        if (kind.equals("sh")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
        } else if (kind.equals("vk")) {
            vkBitmap = bitmap;
            vkText = text;
            // When already logged in, the post goes out at once. Otherwise the SDK's login screen
            // asks for wall and photo rights, and the post waits for resumeVK().
            if (VKSdk.isLoggedIn()) {
                shareVK();
            } else {
                VKSdk.login(activity, VKScope.WALL, VKScope.PHOTOS);
            }
        } else if (kind.equals("save")) {
            // insertImage returns the new image's address as a string, or null when the insert
            // failed, and that choice picks the toast.
            String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, activity.getString(R.string.app_name), text);
            Toast.makeText(activity, saved != null ? R.string.saved : R.string.not_saved, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, cardUri(bitmap));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Lets the receiving app read the card's content Uri without any permission of its own
            // on the provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (kind.equals("in")) {
                // setPackage aims the intent at that one app only, so when it is not installed
                // startActivity throws ActivityNotFoundException and a toast says so instead.
                intent.setPackage("com.instagram.android");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(activity, R.string.no_instagram, Toast.LENGTH_SHORT).show();
                }
            } else {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
            }
        }
    }

    public void resumeVK() {
        // vkText is non-null only while a post waits. The login check keeps a cancelled or failed
        // login from posting, and the pair stays kept for a later try.
        if (vkText != null && VKSdk.isLoggedIn()) {
            shareVK();
        }
    }

    public void destroyVK() {
        vkBitmap = null;
        vkText = null;
    }

    private void shareVK() {
        new VKShareDialogBuilder()
                .setText(vkText)
                .setAttachmentImages(new VKUploadImage[]{new VKUploadImage(vkBitmap, VKImageParameters.pngImage())})
                .show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
        // Cleared right after the dialog is shown, so a later resume does not post the same card
        // again.
        destroyVK();
    }

    /**
     * Writes the card into the cache as a PNG and returns a content Uri that the receiving app
     * may read.
     */
    private Uri cardUri(Bitmap bitmap) {
        // The file name is the same each time, so each share overwrites the previous card.
        File card = new File(activity.getCacheDir(), "card.png");
        try {
            FileOutputStream out = new FileOutputStream(card);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.d("Share", String.valueOf(e));
        }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // cache folder.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", card);
    }
}
