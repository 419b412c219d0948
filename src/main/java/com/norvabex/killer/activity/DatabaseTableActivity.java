package com.norvabex.killer.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import static com.norvabex.killer.Utils.shellQuote;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.model.DatabaseTableColumn;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseTableActivity extends aagActivity
{
    private String APP_PACKAGE = "";
    private String APP_DATABASE = "";
    private String APP_DATABASE_TABLE = "";

    private TableLayout tableDatabase;
    SQLiteDatabase db = null;

    /**
     * Page index for the row query, which uses OFFSET offsetMultiplier*20. For example, 0 shows
     * rows 1–20 and 2 shows rows 41–60.
     */
    private int offsetMultiplier = 0;

    /**
     * One entry per column, in table_info order. The header and each data row add cells in this
     * same order, so the columns line up.
     */
    ArrayList<DatabaseTableColumn> databaseTableColumns = new ArrayList<>();

    Banner mAdView;
    RelativeLayout rlMain;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_table);

        tableDatabase = (TableLayout) findViewById(R.id.tableDatabase);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
            APP_DATABASE = extras.getString(Utils.EXTRA_DATABASE_NAME);
            APP_DATABASE_TABLE = extras.getString(Utils.EXTRA_DATABASE_TABLE);

            try
            {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
                getSupportActionBar().setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            getSupportActionBar().setSubtitle(APP_DATABASE + " | " + APP_DATABASE_TABLE);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        else
        {
            finish();
        }

        rlMain = (RelativeLayout) findViewById(R.id.rlMain);
        mAdView = (Banner) findViewById(R.id.adView);
        mAdView.setBannerListener(new BannerListener()
        {
            @Override
            public void onReceiveAd(View view)
            {
                if (Utils.showBannerAd(DatabaseTableActivity.this))
                {
                    mAdView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMain.getLayoutParams();
                    lp.setMargins(0, 0, 0, mAdView.getMeasuredHeight());
                    rlMain.setLayoutParams(lp);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view)
            {
            }

            @Override
            public void onClick(View view)
            {
            }
        });

        // Order matters: the row query needs databaseTableColumns filled and the header in place
        // as child 0.
        getAppDatabaseTableColumns();
        getAppDatabaseTableRows();
    }

    /**
     * Called once from onCreate. A failure to open or query leaves the list empty and shows the
     * error as a toast.
     */
    private void getAppDatabaseTableColumns()
    {
        runAsRoot(true);

        // Set the path of the db
        String dbPath = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE;

        try
        {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

            // Quote the table name as an SQL identifier
            String quotedTable = "\"" + APP_DATABASE_TABLE.replace("\"", "\"\"") + "\"";
            // Example of the quoting above: a table named my"tab becomes "my""tab". A name with
            // spaces or quotes therefore stays one identifier.
            String selectQuery = "PRAGMA table_info(" + quotedTable + ")";
            Cursor c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst())
            {
                do
                {
                    DatabaseTableColumn databaseTableColumn = new DatabaseTableColumn();
                    databaseTableColumn.setName(c.getString(c.getColumnIndex("name")));
                    databaseTableColumn.setType(c.getString(c.getColumnIndex("type")));
                    // pk is 0 for a non-key column. Otherwise it is the column's 1-based position
                    // within the primary key.
                    databaseTableColumn.setPk(c.getInt(c.getColumnIndex("pk")));

                    databaseTableColumns.add(databaseTableColumn);
                }
                while (c.moveToNext());
            }

            c.close();
            db.close();

            // Table Header
            TableRow tableHeader = new TableRow(this);

            for (DatabaseTableColumn databaseTableColumn : databaseTableColumns)
            {
                View view = getLayoutInflater().inflate(R.layout.database_table_header_item, null);

                TextView tvColName = (TextView) view.findViewById(R.id.columnName);
                tvColName.setText(databaseTableColumn.getName());

                tableHeader.addView(tvColName);
            }

            // The header is the first child of the table. Row clearing in getAppDatabaseTableRows
            // keeps index 0 for that reason.
            tableDatabase.addView(tableHeader);

        }
        catch (SQLiteException e)
        {
            if (db != null)
            {
                db.close();
            }
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the data rows for the current page. It is called from onCreate, after each saved
     * edit and on each page change.
     */
    private void getAppDatabaseTableRows()
    {
        runAsRoot(true);

        int childCount = tableDatabase.getChildCount();

        // Remove previous table rows
        if (childCount > 1)
        {
            // Example: the header plus 20 rows gives childCount 21, and removeViews(1, 20) leaves
            // only the header.
            tableDatabase.removeViews(1, childCount - 1);
        }

        // Set the path of the db
        final String dbPath = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE;

        // Only the first two key columns are looked up; null means the table has no such key
        // position.
        final DatabaseTableColumn dtcPK1 = getPrimaryKey(1);
        final DatabaseTableColumn dtcPK2 = getPrimaryKey(2);
        // A table without a declared primary key has its rows found by their rowid
        final String pk1Name = dtcPK1 != null ? dtcPK1.getName() : "rowid";

        try
        {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

            // Quote the table name as an SQL identifier
            String quotedTable = "\"" + APP_DATABASE_TABLE.replace("\"", "\"\"") + "\"";
            // SELECT * does not return rowid. It is listed explicitly so the cursor has the column
            // the pk1 tag reads when the table has no declared key.
            String selectQuery = (dtcPK1 != null ? "SELECT * FROM " : "SELECT rowid, * FROM ") + quotedTable
                    + " LIMIT 20 OFFSET " + (offsetMultiplier * 20);
            Cursor c = db.rawQuery(selectQuery, null);

            if (c.moveToFirst())
            {
                do
                {
                    final TableRow tableRow = new TableRow(this);

                    for (final DatabaseTableColumn databaseTableColumn : databaseTableColumns)
                    {
                        View view = getLayoutInflater().inflate(R.layout.database_table_row_item, null);

                        final TextView tvRowValue = (TextView) view.findViewById(R.id.rowValue);
                        tvRowValue.setText(c.getString(c.getColumnIndex(databaseTableColumn.getName())));

                        // The column_name tag holds this cell's current value, not the column's
                        // name. The edit dialog pre-fills from it.
                        tvRowValue.setTag(R.string.column_name, databaseTableColumn != null ?
                                c.getString(c.getColumnIndex(databaseTableColumn.getName())) : "");
                        // The key values are stored on each cell, so the save handler can find the
                        // row after this cursor is closed.
                        tvRowValue.setTag(R.string.column_pk_1,
                                c.getString(c.getColumnIndex(pk1Name)));
                        tvRowValue.setTag(R.string.column_pk_2, dtcPK2 != null ?
                                c.getString(c.getColumnIndex(dtcPK2.getName())) : "");

                        // Only non-key columns (pk 0) get an editor. Key cells are display-only,
                        // so the values used in the WHERE clause are not changed from this screen.
                        if (databaseTableColumn.getPk() == 0)
                        {
                            tvRowValue.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(final View v)
                                {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DatabaseTableActivity.this);
                                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_key, null);

                                    dialogBuilder.setTitle("Edit " + databaseTableColumn.getName());
                                    dialogBuilder.setView(dialogView);

                                    TextView tvType = (TextView) dialogView.findViewById(R.id.tvType);
                                    tvType.setText(databaseTableColumn.getType());

                                    final EditText etValue = (EditText) dialogView.findViewById(R.id.etValue);
                                    etValue.setText((String) v.getTag(R.string.column_name));

                                    dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Reapplies the open modes before the database is
                                            // reopened, because onStop may have reset them since
                                            // the page was loaded.
                                            runAsRoot(true);

                                            ContentValues data = new ContentValues();
                                            data.put(databaseTableColumn.getName(), etValue.getText().toString());

                                            StringBuilder where = new StringBuilder("");
                                            where.append(pk1Name + "=?");
                                            // Example: a key of (a, b) with values 7 and x gives
                                            // "a=? AND b=?" with args {"7", "x"}. A table with no
                                            // key gives "rowid=?" with that row's rowid.
                                            String[] whereArgs = {(String) v.getTag(R.string.column_pk_1)};
                                            // Primary key has an extra column
                                            if (dtcPK2 != null)
                                            {
                                                where.append(" AND " + dtcPK2.getName() + "=?");
                                                whereArgs = new String[] {whereArgs[0], (String) v.getTag(R.string.column_pk_2)};
                                            }

                                            // The db was closed after loading the rows, so reopen it for the update
                                            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                                            // The new value goes through ContentValues as a bound
                                            // string, so no quoting of the value is needed.
                                            db.update(APP_DATABASE_TABLE, data, where.toString(), whereArgs);
                                            db.close();

                                            // The reload shows the saved value and refreshes the
                                            // tags. It stays on the same page because
                                            // offsetMultiplier is unchanged.
                                            getAppDatabaseTableRows();
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });

                                    dialogBuilder.create().show();
                                }
                            });
                        }

                        tableRow.addView(tvRowValue);
                    }

                    tableDatabase.addView(tableRow);

                }
                while (c.moveToNext());
            }

            c.close();
            db.close();

        }
        catch (SQLiteException e)
        {
            if (db != null)
            {
                db.close();
            }
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the column whose pk equals the given key position, or null if none matches. The loop
     * does not stop early, so if several matched, the last would be returned.
     */
    private DatabaseTableColumn getPrimaryKey(int pk)
    {
        DatabaseTableColumn dtcPK = null;
        for (DatabaseTableColumn databaseTableColumn : databaseTableColumns)
        {
            if (databaseTableColumn.getPk() == pk)
            {
                dtcPK = databaseTableColumn;
            }
        }
        return dtcPK;
    }

    /**
     * Same permission change as in DatabaseActivity. It runs on the calling thread and blocks
     * until su exits; errors are only logged.
     */
    public void runAsRoot(boolean open)
    {
        // the database file and its journal
        String paths[] = new String[] {Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE,
                Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE + "-journal"
        };

        try
        {
            // Executes the command with root permissions using "su" command
            Process p = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // Lent to this app's group alone (770), or given back to the owner's group
            os.writeBytes(Utils.chgrp(paths[0], open));
            os.writeBytes("chmod" + (open ? " 770 " : " 660 ") + shellQuote(paths[0]) + "\n");
            os.writeBytes(Utils.chgrp(paths[1], open));
            os.writeBytes("chmod" + (open ? " 770 " : " 600 ") + shellQuote(paths[1]) + "\n");

            // Close the terminal
            os.writeBytes("exit\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            p.destroy();
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs each time the activity leaves view. Only the open paths above call runAsRoot(true)
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // reset permission off the main thread, in order with the app's tasks
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_database_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button closes the screen and returns true without passing the item to
            // super.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_previous:
                offsetMultiplier--;
                // The page index never goes below zero. Example: on page 0, previous gives -1,
                // which is clamped back to 0, and the first page reloads.
                if (offsetMultiplier < 1)
                {
                    offsetMultiplier = 0;
                }
                getAppDatabaseTableRows();
                break;
            case R.id.action_next:
                // There is no upper limit. Past the last row the query returns nothing, and only
                // the header is shown.
                offsetMultiplier++;
                getAppDatabaseTableRows();
                break;
        }

        // The paging cases break and reach here, so the superclass result is what they return.
        return super.onOptionsItemSelected(item);
    }
}
