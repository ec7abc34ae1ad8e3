package com.jallevan.sport.bicycle;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/**
 * No ad loads here, so each time MainActivity asks GAdv to show one the ads library logs that
 * the interstitial has not loaded.
 */
public class GAdvTest extends AppTest {

    private static final String ASKED = "The interstitial has not loaded.";

    @Test
    public void adIsRequestedAtStartAndShownAfterARoundOnBackAndOnLeaving() throws Exception {
        assertTrue(logged("Starting ad request."));

        ShadowLog.clear();
        playRound();
        assertTrue(logged(ASKED));

        ShadowLog.clear();
        click(R.id.back);
        assertTrue(logged(ASKED));
        idle(600);

        ShadowLog.clear();
        activity.onBackPressed();
        assertTrue(logged(ASKED));
        assertTrue(activity.isFinishing());
    }
}
