package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.common.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private static final String NOTES = "com.example.notes";

    private File settings;
    private File readme;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void openNotesOnARootedPhone() throws Exception {
        Device.setUp(true);
        Device.install(NOTES, "Notes", 1000L, false);
        Device.wipe(NOTES);
        settings = Device.dataFile(NOTES, "shared_prefs/settings.xml", "<map />");
        Device.dataFile(NOTES, "shared_prefs/login.xml", "<map />");
        Device.dataFile(NOTES, "databases/notes.db", "");
        readme = Device.dataFile(NOTES, "files/readme.txt", "first\r\nsecond\r\n");
        Device.dataFile(NOTES, "files/app.txt", "x");
        Device.dataFile(NOTES, "files/logs/a.log", "log");
        for (String folder : new String[] {"shared_prefs", "databases", "files"}) {
            Device.setMode(new File(settings.getParentFile().getParentFile(), folder), "rwxr-x--x");
        }
        controller = Robolectric.buildActivity(AppActivity.class,
                new Intent().putExtra(Utils.EXTRA_PACKAGE_NAME, NOTES)).setup();
        activity = controller.get();
        Device.settle();
    }

    private List<String> names(int listId) {
        ListView lv = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            names.add(item instanceof File ? ((File) item).getName() : (String) item);
        }
        return names;
    }

    private void click(int listId, String name) throws Exception {
        ListView lv = activity.findViewById(listId);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(names(listId).indexOf(name));
        Device.settle();
    }

    private void menu(int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        Device.settle();
    }

    /** Which of the menu's items show, as the action bar would prepare them. */
    private List<String> visibleMenuItems() {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.rlMain)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private String subtitle() {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void listsPreferenceFilesFirstOpeningTheFoldersUntilStop() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("settings.xml", "login.xml")),
                new HashSet<>(names(R.id.lvPreference)));
        File prefs = settings.getParentFile();
        // Lent to this app alone, not to every app.
        assertEquals("rwxrwx---", Device.mode(prefs));
        assertEquals(android.os.Process.myUid(), Device.group(prefs));
        assertEquals("rwxrwx---", Device.mode(new File(prefs.getParentFile(), "databases")));

        controller.pause().stop();
        Device.settle();
        assertEquals("rwxr-x--x", Device.mode(prefs));
    }

    @Test
    public void databasesAndPreferencesMenus() throws Exception {
        menu(R.id.action_database);
        assertEquals(Arrays.asList("notes.db"), names(R.id.lvDatabase));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lvDatabase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvPreference).getVisibility());

        menu(R.id.action_preference);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lvPreference).getVisibility());
        assertEquals(2, names(R.id.lvPreference).size());
    }

    @Test
    public void browsesFoldersFirstAndGoesBackUp() throws Exception {
        menu(R.id.action_files);
        assertEquals(Arrays.asList("databases", "files", "shared_prefs"), names(R.id.lvFiles));
        Device.setMode(readme.getParentFile(), "rwx------");

        click(R.id.lvFiles, "files");
        assertEquals(Arrays.asList("logs", "app.txt", "readme.txt"), names(R.id.lvFiles));
        assertEquals("files", subtitle());
        assertEquals(Arrays.asList("Previous"), visibleMenuItems());
        // The folder is opened to be read, then set back to 751.
        assertEquals("rwxr-x--x", Device.mode(readme.getParentFile()));

        click(R.id.lvFiles, "logs");
        assertEquals(Arrays.asList("a.log"), names(R.id.lvFiles));
        assertEquals("logs", subtitle());

        menu(R.id.action_previous);
        assertEquals(Arrays.asList("logs", "app.txt", "readme.txt"), names(R.id.lvFiles));
        assertEquals("files", subtitle());

        activity.onBackPressed();
        Device.settle();
        assertEquals(Arrays.asList("databases", "files", "shared_prefs"), names(R.id.lvFiles));
        assertEquals(NOTES, subtitle());
        assertEquals(Arrays.asList("Preferences", "Databases", "Files"), visibleMenuItems());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAFileAndSavesItWithItsOwnLineEndings() throws Exception {
        menu(R.id.action_files);
        click(R.id.lvFiles, "files");
        click(R.id.lvFiles, "readme.txt");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(readme.getPath(), open.getStringExtra(Utils.EXTRA_FILE_PATH));

        Device.setMode(readme, "rw-rw----");
        ActivityController<FileActivity> file = Robolectric.buildActivity(FileActivity.class, open).setup();
        EditText text = file.get().findViewById(R.id.etFileContent);
        assertEquals("first\nsecond\n", text.getText().toString());
        assertEquals("rwxrwx---", Device.mode(readme));

        text.setText("first\nchanged\n");
        shadowOf(file.get()).clickMenuItem(R.id.action_save);
        assertEquals("first\r\nchanged\r\n", Device.read(readme));

        file.pause().stop();
        Device.settle();
        assertEquals("rw-rw----", Device.mode(readme));
    }

    @Test
    public void readsAFileInTheSetEncoding() throws Exception {
        File cafe = new File(readme.getParentFile(), "cafe.txt");
        java.nio.file.Files.write(cafe.toPath(), "caf\u00e9\n".getBytes("ISO-8859-1"));
        Settings.ENCODING = "ISO-8859-1";
        try {
            FileActivity file = Robolectric.buildActivity(FileActivity.class, new Intent()
                    .putExtra(Utils.EXTRA_PACKAGE_NAME, NOTES).putExtra(Utils.EXTRA_FILE_PATH, cafe.getPath())).setup().get();
            assertEquals("caf\u00e9\n", ((EditText) file.findViewById(R.id.etFileContent)).getText().toString());
        } finally {
            Settings.ENCODING = "UTF-8";
        }
    }

    @Test
    public void opensPreferenceAndDatabaseScreensWithTheirExtras() throws Exception {
        click(R.id.lvPreference, "settings.xml");
        Intent preference = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharedPreferenceActivity.class.getName(), preference.getComponent().getClassName());
        assertEquals(NOTES, preference.getStringExtra(Utils.EXTRA_PACKAGE_NAME));
        assertEquals("settings.xml", preference.getStringExtra(Utils.EXTRA_PREFERENCE_NAME));

        menu(R.id.action_database);
        click(R.id.lvDatabase, "notes.db");
        Intent database = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), database.getComponent().getClassName());
        assertEquals(NOTES, database.getStringExtra(Utils.EXTRA_PACKAGE_NAME));
        assertEquals("notes.db", database.getStringExtra(Utils.EXTRA_DATABASE_NAME));
    }
}
