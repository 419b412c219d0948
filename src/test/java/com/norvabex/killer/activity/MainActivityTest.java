/*
 * Robolectric tests of the main list of apps on a rooted device. Setup installs four apps with
 * chosen times, builds the activity, waits with Device.settle() and keeps the list's adapter. Each
 * test then drives the UI and checks either the adapter's contents or the intent the activity
 * started. listed() joins the adapter's names so that a whole order can be compared in one
 * assertion.
 */
package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.adapter.AppArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private AppArrayAdapter adapter;

    @Before
    public void startWithApps() throws Exception {
        Device.setUp(true);
        // Times are chosen so newest-first gives Notes (3000), Maps (2000), Mail (1000). Settings,
        // installed with the flag true, must be left out even though its 4000 is the newest.
        Device.install("com.example.notes", "Notes", 3000L, false);
        Device.install("com.example.maps", "Maps", 2000L, false);
        Device.install("com.example.mail", "Mail", 1000L, false);
        Device.install("com.android.settings", "Settings", 4000L, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();
        // The adapter is read only after Device.settle(), so the assertions see the loaded list
        // rather than an empty one.
        adapter = (AppArrayAdapter) ((ListView) activity.findViewById(R.id.lvApps)).getAdapter();
    }

    private String listed() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A comma goes only between names, so four apps give "A,B,C,D" and an empty adapter
            // gives "".
            names.append(adapter.get(i).getAppName()).append(i + 1 < adapter.getCount() ? "," : "");
        }
        return names.toString();
    }

    @Test
    public void listsNonSystemAppsNewestFirstWithTheirRows() {
        // The app itself was installed at time 0, so it comes last.
        assertEquals("Notes,Maps,Mail,Killer", listed());
        ListView lv = activity.findViewById(R.id.lvApps);
        // Position 1 is Maps, the second newest after Notes.
        android.view.View row = adapter.getView(1, null, lv);
        assertEquals("Maps", ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("com.example.maps", ((TextView) row.findViewById(R.id.tvPackageName)).getText().toString());
    }

    @Test
    public void searchNarrowsByNameAndRefreshReloads() throws Exception {
        ((EditText) activity.findViewById(R.id.etSearchApp)).setText("MA");
        Device.settle();
        // "MA" matches Maps and Mail but not Notes or Killer, so the match ignores case and keeps
        // the newest-first order.
        assertEquals("Maps,Mail", listed());

        Device.install("com.example.camera", "Camera", 5000L, false);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Device.settle();
        // Neither Camera nor Notes contains "ma", yet both are back. A refresh therefore reloads
        // every app while the search text is still "MA", and Camera leads with the newest time,
        // 5000.
        assertEquals("Camera,Notes,Maps,Mail,Killer", listed());
    }

    @Test
    public void shareStartsAChooserWithTheShareText() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingARowOpensThatApp() {
        ListView lv = activity.findViewById(R.id.lvApps);
        // The ListView must be given child views before a click on a position can be performed.
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // The tapped row's package is passed in the extra, so AppActivity opens Maps.
        assertEquals("com.example.maps", started.getStringExtra(Utils.EXTRA_PACKAGE_NAME));
    }
}
