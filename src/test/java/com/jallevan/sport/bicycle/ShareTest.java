/*
 * Checks each share path through the real buttons and Robolectric's shadows: recorded started
 * activities, toasts, content resolver inserts and logged analytics events. Every test except the
 * invite test first plays a distance round, so the card and its cm text exist. The VK test saves
 * an SDK token by hand and feeds the login result back between a pause and a resume. It logs out
 * in finally so the token does not carry over into other tests.
 */
package com.jallevan.sport.bicycle;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu's invite button and the card's share buttons, each after a finished round.
 */
public class ShareTest extends AppTest {

    /**
     * Takes the next recorded start, which must be a chooser, and unwraps the intent the chooser
     * offers.
     */
    private Intent chooserTarget() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String cardText() {
        // The text shared after a round of under a metre, built from the card's figure; the rounds
        // played here stay in centimetres.
        return "I rode " + text(R.id.trackdigts_share) + " cm in the app Bicycle #bicycle " + activity.getString(R.string.share_link);
    }

    private void assertCard(Intent intent) throws Exception {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertEquals(cardText(), intent.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri card = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", card.getScheme());
        // Reads the card back through the content resolver, which shows that the Uri resolves to
        // the PNG written from bitmap_share; only the width is compared.
        Bitmap read = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(card));
        assertEquals(activity.bitmap_share.getWidth(), read.getWidth());
    }

    @Test
    public void inviteSharesTheInviteText() throws Exception {
        click(R.id.sh);
        Intent invite = chooserTarget();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals("I play in the app Bicycle #bicycle " + activity.getString(R.string.share_link), invite.getStringExtra(Intent.EXTRA_TEXT));
        // The invite needs no round, and its event comes from the menu's share button.
        assertTrue(logged("ea=Share menu"));
    }

    @Test
    public void shareSendsTheCardThroughTheChooser() throws Exception {
        playRound();
        click(R.id.share);
        assertCard(chooserTarget());
        // The comma ends the event action in the logged hit, so this cannot match ea=Share menu.
        assertTrue(logged("ea=Share,"));
    }

    @Test
    public void instagramGetsTheCardOrTheUserIsToldItIsMissing() throws Exception {
        playRound();
        click(R.id.in);
        // With checkActivities off, the direct intent starts even though no such app is installed.
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertCard(instagram);
        assertTrue(logged("ea=INSTA share"));

        // From here unresolved starts throw, as on a device without the app, so nothing is
        // recorded and the not-installed toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.in);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveInsertsTheCardIntoTheGallery() throws Exception {
        playRound();
        click(R.id.save);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The gallery insert shows up as the first insert statement the shadow resolver recorded,
        // aimed at the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("The picture is saved to the gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("ea=Save to gallery"));
    }

    @Test
    public void vkLogsInThenSharesTheCardAndText() throws Exception {
        playRound();
        click(R.id.vk);
        // Not logged in yet, so the VK button starts the SDK's login activity for a result instead
        // of posting.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(logged("ea=VK share"));

        // the login comes back with a token
        Map<String, String> token = new HashMap<>();
        token.put(VKAccessToken.ACCESS_TOKEN, "token");
        token.put(VKAccessToken.USER_ID, "1");
        // Saving a token by hand gives the SDK a logged-in user before the login result is
        // delivered.
        VKAccessToken.tokenFromParameters(token).save();
        try {
            // The result arrives between pause and resume, the order in which an activity receives
            // results, so the post waiting in Share can go out when the activity comes back.
            controller.pause();
            shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
            controller.resume();
            idle(0);
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
            assertNotNull(dialog);
            // The VK dialog must show the kept text and exactly one attached image, the card.
            assertEquals(cardText(), ((TextView) dialog.getDialog().findViewById(com.vk.sdk.R.id.shareText)).getText().toString());
            assertEquals(1, ((ViewGroup) dialog.getDialog().findViewById(com.vk.sdk.R.id.imagesContainer)).getChildCount());
        } finally {
            // Logs out even when an assertion fails, so the saved token does not make later tests
            // start logged in.
            VKSdk.logout();
        }
    }
}
