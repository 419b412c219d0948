/*
 * Lists the tables of another app's SQLite database on a rooted device and opens a table viewer
 * for the one tapped. The package and database names arrive as intent extras. They set the action
 * bar icon, title and subtitle, and they build the file path under the data directory.
 * runAsRoot(true) changes the group and mode of the database file and its journal through a su
 * shell before the file is opened, and onStop queues runAsRoot(false) to set them back. Table
 * names read from sqlite_master back a list, and a tap passes package, database and table name on
 * to DatabaseTableActivity.
 */
package com.norvabex.killer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import static com.norvabex.killer.Utils.shellQuote;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseActivity extends aagActivity
{
    /**
     * Package of the app whose database is shown. It stays empty if the intent carries no extras.
     */
    private String APP_PACKAGE = "";
    private String APP_DATABASE = "";

    private ListView lvDatabaseTables;
    /**
     * Table names that back the adapter. They are filled once in onCreate, so the list reflects
     * the schema as it was when the activity was created.
     */
    ArrayList<String> databaseTables = new ArrayList<>();
    ArrayAdapter<String> databaseTableAdapter;
    /**
     * Opened and closed within onCreate. It is kept as a field so the catch block can close it if
     * the query fails part way.
     */
    SQLiteDatabase db = null;

    Banner mAdView;
    RelativeLayout rlMain;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);

        lvDatabaseTables = (ListView) findViewById(R.id.lvDatabaseTables);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
            APP_DATABASE = extras.getString(Utils.EXTRA_DATABASE_NAME);

            try
            {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Both lookups throw NameNotFoundException when the package is not installed. The
                // icon and title are then left unset, but the subtitle below is still applied.
                getSupportActionBar().setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
                getSupportActionBar().setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            getSupportActionBar().setSubtitle(APP_DATABASE);
        }
        else
        {
            finish();
        }

        // Must run before openDatabase below. It starts su and blocks the main thread in waitFor
        // until the shell exits.
        runAsRoot(true); // open the files to this app alone

        // Send an event through a new Tracker.
        ((aagApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.dbActivity))
                .setAction(APP_PACKAGE)
                .setLabel(APP_DATABASE)
                .build());

        rlMain = (RelativeLayout) findViewById(R.id.rlMain);
        mAdView = (Banner) findViewById(R.id.adView);
        mAdView.setBannerListener(new BannerListener()
        {
            @Override
            public void onReceiveAd(View view)
            {
                if (Utils.showBannerAd(DatabaseActivity.this))
                {
                    mAdView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMain.getLayoutParams();
                    // The bottom margin equals the banner's measured height, so the list ends
                    // above the ad. For example, a 50 px banner gives rlMain a 50 px bottom
                    // margin.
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

        // Set the path of the db
        String dbPath = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE;

        try
        {
            // If the file cannot be opened, SQLiteException is thrown and shown as a toast, and
            // the list stays empty.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);

            // sqlite_master has one row per schema object, and type='table' drops indexes, views
            // and triggers. SQLite's internal tables, such as sqlite_sequence, still match.
            String selectQuery = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor c = db.rawQuery(selectQuery, null);

            if (c != null && c.moveToFirst())
            {
                do
                {
                    databaseTables.add(c.getString(c.getColumnIndex("name")));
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

        // Set the adapter
        databaseTableAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, databaseTables);
        // The adapter is set even after a failed query, so the screen shows an empty list rather
        // than nothing.
        lvDatabaseTables.setAdapter(databaseTableAdapter);

        lvDatabaseTables.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(DatabaseActivity.this, DatabaseTableActivity.class);
                intent.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
                intent.putExtra(Utils.EXTRA_DATABASE_NAME, APP_DATABASE);
                // getItem(position) is the table name shown in the tapped row.
                intent.putExtra(Utils.EXTRA_DATABASE_TABLE, databaseTableAdapter.getItem(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Sets the group and mode of the database file and its "-journal" file in one su shell.
     * open=true gives 770 to both. open=false gives 660 to the database and 600 to the journal.
     * Each call starts a new su process and waits for it to end. A failure to start su, or an
     * interrupt, is only logged, so callers go on and the later openDatabase may fail instead.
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
            // Returns once the su shell has read an exit and terminated, so the new modes are in
            // place before the caller opens the file.
            p.waitFor();
            p.destroy();
        }
        catch (IOException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // reset permission off the main thread, in order with the app's tasks
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(false));
    }
}
