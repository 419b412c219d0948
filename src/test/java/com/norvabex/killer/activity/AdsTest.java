package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;

    @Before
    public void rootedPhone() throws Exception {
        Device.setUp(true);
        Device.install("com.example.notes", "Notes", 1000L, false);
        context = RuntimeEnvironment.getApplication();
    }

    private static int bannerVisibility(Class<? extends Activity> screen) throws Exception {
        Intent intent = new Intent().putExtra(Utils.EXTRA_PACKAGE_NAME, "com.example.notes")
                .putExtra(Utils.EXTRA_PREFERENCE_NAME, "settings.xml")
                .putExtra(Utils.EXTRA_DATABASE_NAME, "notes.db")
                .putExtra(Utils.EXTRA_DATABASE_TABLE, "notes");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.settle();
        return activity.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void bannerShowsWhenItsAdArrivesOnlyWhileTheFlagIsOn() throws Exception {
        Class<?>[] screens = {AppActivity.class, SharedPreferenceActivity.class,
                DatabaseActivity.class, DatabaseTableActivity.class};
        for (Class<?> screen : screens) {
            Utils.setShowBannerAd(context, true);
            assertEquals(screen.getSimpleName(), View.VISIBLE, bannerVisibility(screen.asSubclass(Activity.class)));
            Utils.setShowBannerAd(context, false);
            assertEquals(screen.getSimpleName(), View.GONE, bannerVisibility(screen.asSubclass(Activity.class)));
        }
    }

    private void startMainActivityAfter(long sinceLastRun) throws Exception {
        Utils.setShowBannerAd(context, false);
        Utils.setShowInterstitialAd(context, false);
        Utils.setRunTime(context, System.currentTimeMillis() - sinceLastRun);
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle();
        assertTrue(System.currentTimeMillis() - Utils.getRunTime(context) < HOUR);
    }

    @Test
    public void adFlagsComeBackOnlyAfterSixHours() throws Exception {
        startMainActivityAfter(5 * HOUR);
        assertFalse(Utils.showBannerAd(context));
        assertFalse(Utils.showInterstitialAd(context));

        startMainActivityAfter(7 * HOUR);
        assertTrue(Utils.showBannerAd(context));
        assertTrue(Utils.showInterstitialAd(context));
    }
}
