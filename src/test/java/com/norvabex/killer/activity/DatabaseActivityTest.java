package com.norvabex.killer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvabex.killer.Device;
import com.norvabex.killer.R;
import com.norvabex.killer.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest {

    private static final String NOTES = "com.example.notes";

    private File file;

    @Before
    public void makeTheDatabase() throws Exception {
        Device.setUp(true);
        Device.install(NOTES, "Notes", 1000L, false);
        Device.wipe(NOTES);
        file = new File(Environment.getDataDirectory(), "data/" + NOTES + "/databases/notes.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, title TEXT, body TEXT)");
        for (int i = 1; i <= 45; i++) {
            db.execSQL("INSERT INTO notes VALUES (?, ?, ?)", new Object[] {i, "title " + i, "body " + i});
        }
        db.execSQL("CREATE TABLE pairs (a INTEGER, b INTEGER, label TEXT, PRIMARY KEY (a, b))");
        db.execSQL("INSERT INTO pairs VALUES (1, 1, 'one one'), (1, 2, 'one two'), (2, 1, 'two one')");
        db.execSQL("CREATE TABLE tags (name TEXT PRIMARY KEY, color TEXT)");
        db.execSQL("INSERT INTO tags VALUES ('home', 'red'), ('work', NULL)");
        db.execSQL("CREATE TABLE log (line TEXT)");
        db.execSQL("INSERT INTO log VALUES ('a'), ('b'), ('c')");
        db.close();
    }

    private DatabaseTableActivity openTable(String table) {
        return Robolectric.buildActivity(DatabaseTableActivity.class, new Intent()
                .putExtra(Utils.EXTRA_PACKAGE_NAME, NOTES)
                .putExtra(Utils.EXTRA_DATABASE_NAME, "notes.db")
                .putExtra(Utils.EXTRA_DATABASE_TABLE, table)).setup().get();
    }

    private static TextView cell(DatabaseTableActivity activity, int row, int column) {
        TableLayout table = activity.findViewById(R.id.tableDatabase);
        return (TextView) ((TableRow) table.getChildAt(row)).getChildAt(column);
    }

    /** The page's rows as the ids in their first column, after the header. */
    private static List<String> page(DatabaseTableActivity activity) {
        TableLayout table = activity.findViewById(R.id.tableDatabase);
        List<String> ids = new ArrayList<>();
        for (int row = 1; row < table.getChildCount(); row++) {
            ids.add(cell(activity, row, 0).getText().toString());
        }
        return ids;
    }

    private static void edit(TextView cell, String value) {
        cell.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etValue)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder values = new StringBuilder();
            while (c.moveToNext()) {
                values.append(c.getString(0)).append(';');
            }
            return values.toString();
        } finally {
            db.close();
        }
    }

    @Test
    public void listsTheTablesAndOpensTheOneTapped() throws Exception {
        ActivityController<DatabaseActivity> controller = Robolectric.buildActivity(DatabaseActivity.class,
                new Intent().putExtra(Utils.EXTRA_PACKAGE_NAME, NOTES)
                        .putExtra(Utils.EXTRA_DATABASE_NAME, "notes.db")).setup();
        ListView lv = controller.get().findViewById(R.id.lvDatabaseTables);
        assertEquals(Arrays.asList("notes", "pairs"),
                Arrays.asList(lv.getAdapter().getItem(0), lv.getAdapter().getItem(1)));
        assertEquals("rwxrwx---", Device.mode(file));
        assertEquals(android.os.Process.myUid(), Device.group(file));

        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(1);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DatabaseTableActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notes.db", open.getStringExtra(Utils.EXTRA_DATABASE_NAME));
        assertEquals("pairs", open.getStringExtra(Utils.EXTRA_DATABASE_TABLE));

        controller.pause().stop();
        Device.settle();
        assertEquals("rw-rw----", Device.mode(file));
    }

    @Test
    public void showsTwentyRowsAPageWithNextAndPrevious() throws Exception {
        DatabaseTableActivity activity = openTable("notes");
        assertEquals("rwxrwx---", Device.mode(file));
        assertEquals("id", cell(activity, 0, 0).getText().toString());
        assertEquals("body", cell(activity, 0, 2).getText().toString());
        assertEquals(20, page(activity).size());
        assertEquals("1", page(activity).get(0));
        assertEquals("title 20", cell(activity, 20, 1).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertEquals("21", page(activity).get(0));
        assertEquals(20, page(activity).size());
        shadowOf(activity).clickMenuItem(R.id.action_next);
        assertEquals(Arrays.asList("41", "42", "43", "44", "45"), page(activity));

        shadowOf(activity).clickMenuItem(R.id.action_previous);
        assertEquals("21", page(activity).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        shadowOf(activity).clickMenuItem(R.id.action_previous);
        assertEquals("1", page(activity).get(0));
    }

    @Test
    public void editsACellOfItsRowAloneAndKeyCellsOpenNoDialog() {
        DatabaseTableActivity activity = openTable("notes");
        TextView title = cell(activity, 5, 1);
        title.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TEXT", ((TextView) dialog.findViewById(R.id.tvType)).getText().toString());
        assertEquals("title 5", ((EditText) dialog.findViewById(R.id.etValue)).getText().toString());
        dialog.dismiss();

        edit(cell(activity, 5, 1), "changed");
        assertEquals("title 4;changed;title 6;", stored("SELECT title FROM notes WHERE id BETWEEN 4 AND 6"));
        assertEquals("changed", cell(activity, 5, 1).getText().toString());

        Dialog last = ShadowAlertDialog.getLatestDialog();
        cell(activity, 5, 0).performClick();
        assertSame(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void editsNullCellsAndRowsFoundByATextKeyOrByRowid() {
        edit(cell(openTable("tags"), 2, 1), "blue");
        assertEquals("red;blue;", stored("SELECT color FROM tags ORDER BY name"));
        edit(cell(openTable("log"), 2, 0), "changed");
        assertEquals("a;changed;c;", stored("SELECT line FROM log ORDER BY rowid"));
    }

    @Test
    public void editsARowFoundByATwoColumnKey() {
        DatabaseTableActivity activity = openTable("pairs");
        edit(cell(activity, 2, 2), "changed");
        assertEquals("one one;changed;two one;", stored("SELECT label FROM pairs ORDER BY a, b"));
    }
}
