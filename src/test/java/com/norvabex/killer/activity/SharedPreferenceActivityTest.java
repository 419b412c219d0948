/*
 * Tests of the screen that lists and edits one app's shared preference file on a rooted device.
 * Setup writes settings.xml with one entry of each type, opens the activity on it through the
 * package and file-name extras, and keeps the controller and adapter. listed() renders every row
 * as key=value;, tap() opens the edit dialog for a key and save() presses its positive button and
 * waits. saved() parses the file on disk, so edits are checked where they are stored and not only
 * in the list.
 */
package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.adapter.SharedPreferenceArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceActivityTest {

    private static final String NOTES = "com.example.notes";

    private File file;
    /**
     * The controller is kept so that tests can drive pause, stop and restart.
     */
    private ActivityController<SharedPreferenceActivity> controller;
    private SharedPreferenceActivity activity;
    private SharedPreferenceArrayAdapter adapter;

    @Before
    public void openSettings() throws Exception {
        Device.setUp(true);
        Device.install(NOTES, "Notes", 1000L, false);
        Device.wipe(NOTES);
        // The entries include "count" and "count_max", where one key contains another, and the
        // capitalised "Greeting", for the filter and save tests.
        file = Device.dataFile(NOTES, "shared_prefs/settings.xml",
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                        + "    <boolean name=\"dark\" value=\"false\" />\n"
                        + "    <set name=\"tags\"><string>a</string><string>b</string></set>\n"
                        + "    <int name=\"count\" value=\"3\" />\n"
                        + "    <long name=\"count_max\" value=\"100\" />\n"
                        + "    <float name=\"ratio\" value=\"1.5\" />\n"
                        + "    <string name=\"user\">Ann</string>\n"
                        + "    <string name=\"Greeting\">Hello there</string>\n"
                        + "</map>\n");
        controller = Robolectric.buildActivity(SharedPreferenceActivity.class, new Intent()
                .putExtra(Utils.EXTRA_PACKAGE_NAME, NOTES)
                .putExtra(Utils.EXTRA_PREFERENCE_NAME, "settings.xml")).setup();
        activity = controller.get();
        Device.settle();
        adapter = (SharedPreferenceArrayAdapter) ((ListView) activity.findViewById(R.id.lvSharedPreference)).getAdapter();
    }

    private String listed() {
        StringBuilder rows = new StringBuilder();
        ListView lv = activity.findViewById(R.id.lvSharedPreference);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView builds a new row for each position, so every row's text
            // is read fresh.
            View row = adapter.getView(i, null, lv);
            rows.append(((TextView) row.findViewById(R.id.tvKey)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.tvValue)).getText()).append(';');
        }
        return rows.toString();
    }

    private AlertDialog tap(String key) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.get(i).getKey().equals(key)) {
                ListView lv = activity.findViewById(R.id.lvSharedPreference);
                shadowOf(lv).populateItems();
                // The index comes from the current, possibly filtered, adapter, so tapping still
                // finds the right row while a search is active.
                shadowOf(lv).performItemClick(i);
                return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // Reaching this line means the key is not in the list as it is now shown.
        throw new AssertionError("no entry " + key);
    }

    private void save(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the click handler, and settle lets the reload finish before the file or list
        // is read.
        Device.settle();
    }

    /** The value of each entry of the saved file, read as a preference file, by its key. */
    private String saved(String key) throws Exception {
        // "*" returns every descendant element in document order, including the string children of
        // the set. Those have no name attribute, so getAttribute gives "" and they never match a
        // key.
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            if (entry.getAttribute("name").equals(key)) {
                // A string keeps its value as text, while every other type keeps it in the value
                // attribute. If no entry has the key, the method returns null.
                return entry.getTagName().equals("string") ? entry.getTextContent() : entry.getAttribute("value");
            }
        }
        return null;
    }

    @Test
    public void listsEveryEntryAndFiltersByKeyInAnyCase() throws Exception {
        // Rows follow the file's order, and the set shows an empty value.
        assertEquals("dark=false;tags=;count=3;count_max=100;ratio=1.5;user=Ann;Greeting=Hello there;", listed());

        ((EditText) activity.findViewById(R.id.inputSearch)).setText("COUNT");
        Device.settle();
        // "COUNT" matches count and count_max, and "greet" matches Greeting, so the filter is a
        // case-insensitive match on the key.
        assertEquals("count=3;count_max=100;", listed());
        ((EditText) activity.findViewById(R.id.inputSearch)).setText("greet");
        Device.settle();
        assertEquals("Greeting=Hello there;", listed());

        // The file was opened to be read, and is set back on stop.
        assertEquals("rwxrwx---", Device.mode(file));
        controller.pause().stop();
        Device.settle();
        assertEquals("rw-rw----", Device.mode(file));
        // and opened again when the user comes back.
        controller.restart();
        Device.settle();
        assertEquals("rwxrwx---", Device.mode(file));
    }

    @Test
    public void editsAnEntryIntoTheFileAndReloadsKeepingTheFilter() throws Exception {
        ((EditText) activity.findViewById(R.id.inputSearch)).setText("user");
        Device.settle();
        // With the filter "user" applied, the entry is found at index 0 of the narrowed list.
        AlertDialog dialog = tap("user");
        assertEquals("string", ((TextView) dialog.findViewById(R.id.tvType)).getText().toString());
        EditText value = dialog.findViewById(R.id.etValue);
        assertEquals("Ann", value.getText().toString());
        value.setText("Bob");
        save(dialog);

        assertEquals("Bob", saved("user"));
        // Other entries survive the rewrite.
        assertEquals("Hello there", saved("Greeting"));
        // After saving, the list reloads with Bob and still shows only the rows that match "user".
        assertEquals("user=Bob;", listed());
    }

    @Test
    public void dialogFitsTheInputToTheType() throws Exception {
        // A long gets plain number input, while a float adds the decimal flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditText) tap("count_max").findViewById(R.id.etValue)).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                ((EditText) tap("ratio").findViewById(R.id.etValue)).getInputType());

        AlertDialog dialog = tap("dark");
        // A boolean is edited with the switch, so the text field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.etValue).getVisibility());
        ((SwitchCompat) dialog.findViewById(R.id.scBoolean)).setChecked(true);
        save(dialog);
        assertEquals("true", saved("dark"));
    }

    @Test
    public void savingAKeyLeavesAKeyThatContainsItUntouched() throws Exception {
        AlertDialog dialog = tap("count");
        ((EditText) dialog.findViewById(R.id.etValue)).setText("7");
        save(dialog);

        assertEquals("7", saved("count"));
        // Saving count must change only the entry named exactly count. count_max, whose key begins
        // with it, keeps 100.
        assertEquals("100", saved("count_max"));
    }
}
