/*
 * Tests of the single-app screen when the device is set up as not rooted. Setup installs one app,
 * opens AppActivity on it through the package extra and runs the main looper so that the dialog is
 * shown. It then keeps the latest dialog. One test checks the dialog's state and that its negative
 * button closes the screen. The other checks that every data menu answers with a toast.
 */
package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotRootedTest {

    private AppActivity activity;
    private AlertDialog dialog;

    @Before
    public void openAnAppWithoutRoot() throws Exception {
        Device.setUp(false);
        Device.install("com.example.notes", "Notes", 1000L, false);
        activity = Robolectric.buildActivity(AppActivity.class,
                new Intent().putExtra(Utils.EXTRA_PACKAGE_NAME, "com.example.notes")).setup().get();
        // The dialog is found only after posted main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the support AlertDialog, whose buttons and views are read by ID below.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogShowsTheOfferWallOnceConnectedAndNoCloses() {
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The loading bar is hidden and the message is shown because Tapjoy.connect calls
        // onConnectSuccess at once.
        assertEquals(View.GONE, dialog.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvMessage).getVisibility());
        Button help = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The 0 matches the balance of 0 that Tapjoy.getCurrencyBalance reports, so the button
        // stays disabled.
        assertEquals("Help root (0/100)", help.getText().toString());
        assertFalse(help.isEnabled());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effects run only when the looper idles, before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataMenusSayTheDeviceIsNotRooted() {
        for (int item : new int[] {R.id.action_preference, R.id.action_database, R.id.action_files}) {
            // Resetting ensures the toast checked belongs to this menu item and not to the
            // previous one.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(item);
            assertEquals("Device not rooted", ShadowToast.getTextOfLatestToast());
        }
    }
}
