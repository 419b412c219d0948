/*
 * Lists the device's non-system apps and opens AppActivity for the one tapped, passing its package
 * name. onCreate builds the views, starts the ad and analytics libraries, refreshes the ad flags
 * kept by Utils, and launches an UpdateAppList task. That task empties the adapter, scans
 * installed packages off the main thread and hands a sorted list back to the adapter. The search
 * box filters the same adapter, and the refresh menu item reruns the task. Tapjoy is connected,
 * started and stopped only when Utils.isRooted() returns false, so those three calls always happen
 * together or not at all.
 */
package com.norvabex.killer.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.adapter.AppArrayAdapter;
import com.norvabex.killer.model.App;
import com.google.android.gms.analytics.HitBuilders;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends aagActivity implements TJConnectListener {

    /**
     * Backing list handed to the adapter at creation; later loads go through the adapter's clear
     * and swapApps rather than through this field.
     */
    List<App> appList = new ArrayList<>();

    RelativeLayout rlMain;
    ListView lvApps;
    LinearLayout llApps;
    EditText etSearchApp;
    ProgressBar pbLoading;

    AppArrayAdapter appArrayAdapter;
    private StartAppAd startAppAd;

    private Handler mHandler = new Handler();

    /**
     * Latest search text, kept in step with the adapter filter by the text watcher; empty until
     * the user types.
     */
    String filter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getSupportActionBar is dereferenced without a null check, so the activity theme must
        // provide an action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // The started su process is not kept; an IOException, such as when no su binary exists, is
        // only logged and startup continues.
        try {
            Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The SDK is initialised from two string resources before the StartAppAd below is created
        // from this activity.
        StartAppSDK.init(this,
                getResources().getString(R.string.a),
                getResources().getString(R.string.b), true);

        rlMain = (RelativeLayout) findViewById(R.id.rlMain);

        lvApps = (ListView) findViewById(R.id.lvApps);

        llApps = (LinearLayout) findViewById(R.id.llApps);
        etSearchApp = (EditText) findViewById(R.id.etSearchApp);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        startAppAd = new StartAppAd(this);

        // onStart and onStop repeat this same check, so Tapjoy start and stop calls are only made
        // when connect was called here.
        if (!Utils.isRooted()) {
            Tapjoy.connect(this,
                    "YOUR_TAPJOY_SDK_KEY",
                    null,
                    this);
        }

        ((aagApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.mainActivity))
                .build());

        // Re-enable ads when more than six hours have passed since the last run
        if (Utils.getRunTime(MainActivity.this) + 6 * 60 * 60 * 1000 < System.currentTimeMillis()) {
            // 6 * 60 * 60 * 1000 is 21,600,000 ms; with a stored run time T, both flags are set
            // again only once the current time passes T + 21,600,000. The int product fits easily
            // before it is widened for the long addition.
            Utils.setShowBannerAd(MainActivity.this, true);
            Utils.setShowInterstitialAd(MainActivity.this, true);
        }

        // The run time is stored after the check, so each launch measures six hours from the
        // previous launch, not from the first one.
        Utils.setRunTime(MainActivity.this, System.currentTimeMillis());

        // The adapter and appList start out as the same list, so the adapter has a list to draw
        // before the first load finishes.
        appArrayAdapter = new AppArrayAdapter(MainActivity.this, appList);

        lvApps.setAdapter(appArrayAdapter);
        lvApps.setOnItemClickListener(onItemClickListener);

        etSearchApp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every keystroke; the text is also stored in filter so the
                // current query is available elsewhere.
                appArrayAdapter.getFilter().filter(s);
                filter = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The first load is asynchronous, so the list stays empty and the spinner shows until
        // onPostExecute swaps in results.
        new UpdateAppList().execute();
    }

    @Override
    public void onConnectSuccess() { }

    @Override
    public void onConnectFailure() { }

    /**
     * Clears the stored interstitial flag only when the StartApp ad reports it is ready, so later
     * runs of showInterstitial find the flag off.
     */
    public void displayInterstitial() {
        if (startAppAd.isReady()) {
            Utils.setShowInterstitialAd(MainActivity.this, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Removes any queued showInterstitial so the runnable cannot run after the activity is
            // gone.
            mHandler.removeCallbacks(showInterstitial);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // StartAppAd is given the same resume and pause calls as the activity so its state follows
        // the activity lifecycle.
        startAppAd.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        startAppAd.onPause();
    }

    private Runnable showInterstitial = new Runnable() {
        public void run() {
            // Checks the stored interstitial flag from Utils before delegating to
            // displayInterstitial.
            if (Utils.showInterstitialAd(MainActivity.this)) {
                displayInterstitial();
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The package name is read through the adapter at the tapped position and sent under
            // Utils.EXTRA_PACKAGE_NAME, the key the receiving activity reads.
            Intent i = new Intent(getApplicationContext(), AppActivity.class);
            i.putExtra(Utils.EXTRA_PACKAGE_NAME,
                    appArrayAdapter.get(position).getPackageName());
            startActivity(i);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items break out to the super call, so its result is what the method returns
        // for every item.
        switch (item.getItemId()) {
            case R.id.action_share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getResources().getString(R.string.share_text);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;
            case R.id.action_refresh:
                // A new task object is needed for each refresh because an AsyncTask instance can
                // be executed only once.
                new UpdateAppList().execute();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch the views; doInBackground only
     * reads the package manager and builds a new list.
     */
    public class UpdateAppList extends AsyncTask<Void, Void, ArrayList<App>> {
        @Override
        protected void onPreExecute() {
            appArrayAdapter.clear();
            pbLoading.setVisibility(View.VISIBLE);
            llApps.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<App> doInBackground(Void... params) {
            ArrayList<App> result = new ArrayList<>();
            PackageManager packageManager = getPackageManager();
            List<PackageInfo> apps = packageManager.getInstalledPackages(0);
            for (PackageInfo pi:apps) {
                ApplicationInfo ai = pi.applicationInfo;
                // Only packages whose FLAG_SYSTEM bit is clear are kept; for example, an app the
                // user installed has the bit clear and is listed.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    App app = new App();
                    try {
                        // If the label lookup throws, the exception is logged and the app is still
                        // added, with no name set.
                        app.setAppName(packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(ai.packageName, 0)).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    app.setPackageName(ai.packageName);
                    // firstInstallTime is in milliseconds since the epoch; App.INSTALLED_AT_SORTER
                    // uses it for ordering.
                    app.setInstalledAt(pi.firstInstallTime);
                    // Every entry gets the same "USER_APP" marker as its image URL, since all
                    // listed apps passed the non-system test.
                    app.setImageUrl(Utils.USER_APP);
                    result.add(app);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<App> appList) {
            super.onPostExecute(appList);
            pbLoading.setVisibility(View.GONE);
            llApps.setVisibility(View.VISIBLE);

            // Sorting happens on the UI thread before the swap, in the order
            // App.INSTALLED_AT_SORTER defines.
            Collections.sort(appList, App.INSTALLED_AT_SORTER);
            Log.i("go", appList.size() + " ");

            appArrayAdapter.swapApps(appList);
        }
    }

    /**
     * Returns this app's own package info, including activities, or null when the lookup throws
     * NameNotFoundException.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!Utils.isRooted()) {
            Tapjoy.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!Utils.isRooted()) {
            Tapjoy.onActivityStop(this);
        }
    }
}
