/*
 * Lets the user browse another installed app's private data on a rooted device. The data covers
 * its shared-preference files, its databases and its whole data folder. Each list loads in an
 * AsyncTask that first runs root shell commands to loosen that folder's group and mode, then lists
 * the files, and onStop later puts the modes back. Taps open SharedPreferenceActivity,
 * DatabaseActivity or FileActivity, and DIRECTORIES holds the folder path the file list is
 * browsing. On devices without root the activity connects to Tapjoy instead and shows a dialog
 * that stays blocked until the connection and currency balance arrive.
 */
package com.norvabex.killer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import static com.norvabex.killer.Utils.shellQuote;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.adapter.FileArrayAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppActivity extends aagActivity implements TJConnectListener,
		TJGetCurrencyBalanceListener, TJEarnedCurrencyListener, TJSpendCurrencyListener {

	private final String TAG = getClass().getSimpleName();
	RelativeLayout rlMain;
	Banner mAdView;
	ArrayAdapter<String> sharedPreferenceAdapter;
	ArrayAdapter<String> databaseAdapter;
	FileArrayAdapter fileArrayAdapter;
	ArrayList<String> sharedPreferenceFiles = new ArrayList<String>();
	ArrayList<String> databaseFiles = new ArrayList<String>();
	ArrayList<File> files = new ArrayList<File>();
	ListView lvPreference;
	ListView lvDatabase;
	ListView lvFiles;
	ProgressBar pbLoading;
	private boolean fileNavigationMenuItemVisible = false;
	/**
	 * Target package read from the launching intent; every data path is built from it.
	 */
	private String APP_PACKAGE = "";
	/**
	 * Folder names below the target's data root, in order; empty means the root itself, and
	 * getDirectoryPath joins them.
	 */
	private List<String> DIRECTORIES = new ArrayList<String>();
	/**
	 * Which list was last loaded (0 preferences, 1 databases, 2 folder files), so onResume reloads
	 * that one.
	 */
	private int viewOpen = 0;

	/**
	 * Set by onConnectSuccess; updateNoRootDialog waits on it before showing the dialog's full
	 * content.
	 */
	private boolean tjAvailable = false;
	/**
	 * Time the no-root dialog was shown, the start of its 15000 ms wait for a connection.
	 */
	private long notRootedDialogMadeVisible;
	private AlertDialog rootDialogNo;
	/**
	 * Set once the user presses the dialog's offer or help button, so the next onResume while
	 * still unrooted closes the activity.
	 */
	private boolean isInit = false;

    //TJ
    private int points = 0;
    /**
     * Turned on by either currency callback once the balance reaches pointRequired; no shown code
     * turns it back off.
     */
    private boolean sufficientPoints = false;
    /**
     * Balance needed to enable the help button; a balance of 99 stays below it, while 100 passes
     * the "> pointRequired - 1" test.
     */
    private int pointRequired = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no package to show; finish() only ends the activity after
		// onCreate returns, so the setup below still runs.
		if (extras != null) {
			APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
			try {
				getSupportActionBar().setDisplayShowHomeEnabled(true);
                // The icon and label are looked up from the target package, so a package that is
                // not installed only logs the error and keeps the default bar.
                getSupportActionBar().setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
				getSupportActionBar().setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			getSupportActionBar().setSubtitle(APP_PACKAGE);
		} else {
			finish();
		}

		rlMain = (RelativeLayout) findViewById(R.id.rlMain);
		mAdView = (Banner) findViewById(R.id.adView);
		mAdView.setBannerListener(new BannerListener() {
			@Override
			public void onReceiveAd(View view) {
				// Shows the banner only when Utils.showBannerAd allows it, then gives rlMain a
				// bottom margin equal to the banner's measured height so the lists are not covered
				// by it.
				if (Utils.showBannerAd(AppActivity.this)){
					mAdView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMain.getLayoutParams();
					lp.setMargins(0, 0, 0, mAdView.getMeasuredHeight());
					rlMain.setLayoutParams(lp);
				}
			}

			@Override
			public void onFailedToReceiveAd(View view) {

			}

			@Override
			public void onClick(View view) {

			}
		});

		((aagApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.aActivity))
				.setAction(APP_PACKAGE)
				.build());

		lvPreference = (ListView) findViewById(R.id.lvPreference);
		lvDatabase = (ListView) findViewById(R.id.lvDatabase);
		lvFiles = (ListView) findViewById(R.id.lvFiles);

		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		sharedPreferenceAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1,
				sharedPreferenceFiles);
		databaseAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1,
				databaseFiles);
		// Each adapter wraps one of the field lists above, so the click listeners read items from
		// the same lists the adapters display.
		fileArrayAdapter = new FileArrayAdapter(this, files);

		lvPreference.setAdapter(sharedPreferenceAdapter);
		lvDatabase.setAdapter(databaseAdapter);
		lvFiles.setAdapter(fileArrayAdapter);

		lvPreference.setOnItemClickListener(onPreferenceClickListener);
		lvDatabase.setOnItemClickListener(onDatabaseClickListener);
		lvFiles.setOnItemClickListener(onFileClickListener);

		mHandler = new Handler();

        // Only unrooted devices connect to Tapjoy and get the blocking dialog; rooted devices load
        // their lists in onResume.
        if (!Utils.isRooted()) {
            Tapjoy.connect(this,
                    "YOUR_TAPJOY_SDK_KEY",
                    null, this);
            showNotRootedDialog();
        }

	}

	private Handler mHandler;

	private void showNotRootedDialog() {

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_not_rooted, null);

		// Non-cancelable, so only its three buttons close it; "no" finishes the activity.
		rootDialogNo = new AlertDialog.Builder(this)
				.setTitle(R.string.device_not_rooted)
				.setView(dialogView)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_root_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface p1,
									int p2) {
								Tapjoy.showOffers();
								isInit = true;
							}
						})
                .setNeutralButton("Help root (" + points + "/" + pointRequired + ")", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface p1, int p2) {
                        isInit = true;
                        // Spends 10 points, then opens a web search for rooting the device's
                        // model; the spend response refreshes the balance and the button's label.
                        Tapjoy.spendCurrency(10, AppActivity.this);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://googl.com/#q=how to root " + Build.MODEL));
                        startActivity(browserIntent);
                    }
                })
				.setNegativeButton(R.string.dialog_root_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface p1,
									int p2) {
								finish();
							}
						})
				.show();

		// Offers stay hidden and help disabled until updateNoRootDialog sees a Tapjoy connection.
		rootDialogNo.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
		rootDialogNo.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
		// post() runs later on the main thread, so the timestamp below is already set when the
		// runnable first checks it.
		mHandler.post(updateNoRootDialog);
		notRootedDialogMadeVisible = System.currentTimeMillis();
	}

	/**
	 * Polls once per second while not connected: after 15000 ms without a connection it shows a
	 * toast and finishes. Once connected it stops rescheduling itself and just applies the current
	 * balance; the currency callbacks post it again for each later update.
	 */
	private Runnable updateNoRootDialog = new Runnable() {
		@Override
		public void run() {

			if (rootDialogNo != null && rootDialogNo.isShowing()) {
				if (tjAvailable) {
					rootDialogNo.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
					rootDialogNo.findViewById(R.id.pbLoading).setVisibility(View.GONE);
					rootDialogNo.findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);
                    if (sufficientPoints) {
                        rootDialogNo.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
                    } else {
                        rootDialogNo.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
                    }
                    // The label is capped at the requirement, e.g. a balance of 130 shows "Help
                    // root (100/100)" and 40 shows "Help root (40/100)".
                    if (points > pointRequired) {
                        rootDialogNo.getButton(DialogInterface.BUTTON_NEUTRAL).setText("Help root (" + pointRequired + "/" + pointRequired + ")");
                    } else{
                        rootDialogNo.getButton(DialogInterface.BUTTON_NEUTRAL).setText("Help root (" + points + "/" + pointRequired + ")");
                    }
				} else {
					if (System.currentTimeMillis() < notRootedDialogMadeVisible + 15000) {
						mHandler.postDelayed(updateNoRootDialog, 1000);
					} else {
						Toast.makeText(AppActivity.this, "ai, we failed please try again.",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}
	};

    @Override
    public void onGetCurrencyBalanceResponse(String s, int i) {
        // The SDK reports the whole balance, so it replaces points rather than adding to them.
        this.points = i;
        if (points > pointRequired - 1) {
            sufficientPoints = true;
        }
        mHandler.postDelayed(updateNoRootDialog, 1000);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String s) {

    }

    @Override
    public void onConnectSuccess() {
        tjAvailable = true;
        // The balance is asked for only after the connection succeeds; its response goes to
        // onGetCurrencyBalanceResponse.
        Tapjoy.getCurrencyBalance(this);
    }

    @Override
    public void onConnectFailure() {

    }

    @Override
    public void onEarnedCurrency(String s, int i) {
        Toast.makeText(this, "You earned " + i + " " + s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSpendCurrencyResponse(String s, int i) {
        // After spending, the remaining balance comes back here and is handled just like a balance
        // response.
        this.points = i;
        if (points > pointRequired - 1) {
            sufficientPoints = true;
        }
        mHandler.postDelayed(updateNoRootDialog, 1000);
    }

    @Override
    public void onSpendCurrencyResponseFailure(String s) {

    }

    public class GetAppSharedPreferenceFiles extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			// Records the view first so onResume reloads this same list, then hides all three
			// lists behind the spinner while loading.
			viewOpen = 0;
			sharedPreferenceAdapter.clear();
			pbLoading.setVisibility(View.VISIBLE);
			lvPreference.setVisibility(View.GONE);
			lvDatabase.setVisibility(View.GONE);
			lvFiles.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// Root opens the shared-preferences and databases folders before listing; without it
			// listFiles returns null and the list stays empty.
			runAsRoot(true);

			ArrayList<String> fileList = new ArrayList<String>();
			// Path is the data directory, then "/data/", the package and the preferences folder
			// name, e.g. "/data/data/com.example/" followed by Utils.SHARED_PREFS.
			File f = new File(Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.SHARED_PREFS);
			File[] dirs = f.listFiles();
			// A null result (missing or unreadable folder) yields an empty list rather than an
			// error.
			if (dirs != null) {
				for (File dir : dirs) {
					fileList.add(dir.getName());
				}
			}

			return fileList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			pbLoading.setVisibility(View.GONE);
			lvPreference.setVisibility(View.VISIBLE);

			for (String file : result) {
				sharedPreferenceAdapter.add(file);
			}

			sharedPreferenceAdapter.notifyDataSetChanged();

		}

	}

	public class GetAppDatabaseFiles extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			viewOpen = 1;
			databaseAdapter.clear();
			pbLoading.setVisibility(View.VISIBLE);
			lvDatabase.setVisibility(View.GONE);
			lvPreference.setVisibility(View.GONE);
			lvFiles.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			runAsRoot(true);
			ArrayList<String> fileList = new ArrayList<String>();

			// Same listing as the preferences task, but on the package's databases folder.
			File f = new File(Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES);
			File[] dirs = f.listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					fileList.add(dir.getName());
				}
			}

			return fileList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			pbLoading.setVisibility(View.GONE);
			lvDatabase.setVisibility(View.VISIBLE);

			for (String file : result) {
				databaseAdapter.add(file);
			}

			databaseAdapter.notifyDataSetChanged();

		}

	}

	public class GetAppFolderFiles extends AsyncTask<Void, Void, ArrayList<File>> {

		/**
		 * Computed on the UI thread before the background work starts, from the DIRECTORIES path
		 * at that moment.
		 */
		String filePath = "";

		@Override
		protected void onPreExecute() {
			viewOpen = 2;

			fileArrayAdapter.clear();
			pbLoading.setVisibility(View.VISIBLE);
			lvDatabase.setVisibility(View.GONE);
			lvPreference.setVisibility(View.GONE);
			lvFiles.setVisibility(View.GONE);

			// For DIRECTORIES ["files","cache"] this ends in "/files/cache"; when DIRECTORIES is
			// empty it is the package's data root.
			filePath = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + getDirectoryPath();
		}

		@Override
		protected ArrayList<File> doInBackground(Void... params) {
			// Opens only the current folder, lists it, then closes it again at once; a null
			// listFiles result throws inside the try and leaves the list empty.
			viewDirectory(true);
			// Local list that hides the field of the same name; its items reach the field only
			// through the adapter in onPostExecute.
			ArrayList<File> files = new ArrayList<File>();
			try {
				File f = new File(filePath);
				File[] fList = f.listFiles();
				for (File file : fList) {
					if (file.exists()) {
						files.add(file);
					}
				}
			} catch (Exception e) {

			}
			viewDirectory(false);

			return files;
		}

		@Override
		protected void onPostExecute(ArrayList<File> result) {
			super.onPostExecute(result);

			pbLoading.setVisibility(View.GONE);
			lvFiles.setVisibility(View.VISIBLE);


			// Collections.sort is stable, so sorting by name and then by kind puts folders first,
			// each group still in name order: b.txt, adir, a.txt becomes adir, a.txt, b.txt.
			Collections.sort(result, new SortFileName());
			Collections.sort(result, new SortFolder());

			for (File file : result) {
				fileArrayAdapter.add(file);
			}

			fileArrayAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Blocks until the su process exits, so it is only called from background threads. For each of
	 * the two folders it writes a group change from Utils.chgrp, then chmod 770 to open or 751 to
	 * close.
	 */
	public void runAsRoot(boolean open) {

		String[] paths = {
				Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.SHARED_PREFS,
				Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES
		};
		Process p;
		try {
			// Preform su to get root privilege
			p = Runtime.getRuntime().exec("su");

			// Change the permissions of the app's directories
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// Lent to this app's group alone (770), or given back to the owner's group
			for (String path : paths) {
				os.writeBytes(Utils.chgrp(path, open));
				os.writeBytes("chmod" + (open ? " 770 " : " 751 ") + shellQuote(path) + "\n");
			}

			// Close the terminal
			os.writeBytes("exit\n");
			// Both exit lines are written before the flush, so the whole script reaches su in one
			// go and waitFor can return.
			os.writeBytes("exit\n");
			os.flush();
			p.waitFor();
			p.destroy();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same su script as runAsRoot but for the single folder DIRECTORIES points at, used around
	 * each folder listing and again in onStop.
	 */
	public void viewDirectory(boolean open) {

		String path = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + getDirectoryPath();

		Process p;
		try {
			// Preform su to get root privilege
			p = Runtime.getRuntime().exec("su");

			// Change the permissions of the current directory
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes(Utils.chgrp(path, open));
			os.writeBytes("chmod" + (open ? " 770 " : " 751 ") + shellQuote(path) + "\n");

			// Close the terminal
			os.writeBytes("exit\n");
			os.writeBytes("exit\n");
			os.flush();
			p.waitFor();
			p.destroy();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins DIRECTORIES with a leading slash per entry, e.g. ["files","cache"] gives
	 * "/files/cache" and empty gives "". The subtitle updates run in order, so the last folder
	 * name is what stays shown.
	 */
	private String getDirectoryPath() {
		StringBuilder stringBuilder = new StringBuilder();

		for (String s : DIRECTORIES) {
			stringBuilder.append("/");
			stringBuilder.append(s);

			// Also called from GetAppFolderFiles' background thread: the view is set on the UI thread
			runOnUiThread(() -> getSupportActionBar().setSubtitle(s));
		}

		return stringBuilder.toString();
	}

	AdapterView.OnItemClickListener onPreferenceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(getApplicationContext(), SharedPreferenceActivity.class);
			i.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
			i.putExtra(Utils.EXTRA_PREFERENCE_NAME, sharedPreferenceAdapter.getItem(position));
			startActivity(i);
		}
	};

	AdapterView.OnItemClickListener onDatabaseClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(getApplicationContext(), DatabaseActivity.class);
			i.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
			i.putExtra(Utils.EXTRA_DATABASE_NAME, databaseAdapter.getItem(position));
			startActivity(i);
		}
	};

	AdapterView.OnItemClickListener onFileClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the field list the adapter was built with, so position matches the row tapped.
			final File file = files.get(position);
			if (file.isDirectory()) {
				// Stepping into a folder pushes its name, swaps the menu to the "previous" item
				// and lists the new folder.
				DIRECTORIES.add(file.getName());
				fileNavigationMenuItemVisible = true;
				invalidateOptionsMenu();
				new GetAppFolderFiles().execute();
			} else {
				Intent i = new Intent(getApplicationContext(), FileActivity.class);
				i.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
				// The full path is rebuilt from DIRECTORIES at tap time, so it matches the folder
				// currently listed.
				i.putExtra(Utils.EXTRA_FILE_PATH, Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + getDirectoryPath() + "/" + file.getName());
				startActivity(i);
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		// Off the main thread, in order with the list tasks
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			// Closes the preferences and databases folders and the folder DIRECTORIES points at,
			// all back to mode 751.
			runAsRoot(false);
			viewDirectory(false);
		});

		// Tapjoy lifecycle calls are made only on unrooted devices, the only case where onCreate
		// connects.
		if (!Utils.isRooted()) {
			Tapjoy.onActivityStop(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Utils.isRooted()) {
			Toast.makeText(this, "snap, it did not work...retry maybe?.", Toast.LENGTH_SHORT).show();
			// isInit means the user left through an offer or the help search; coming back still
			// unrooted ends the activity, while the first resume after onCreate keeps the dialog.
			if (isInit) {
				finish();
			}
		} else {
			// Rooted: reloads whichever list viewOpen names, so the folders are opened again after
			// onStop closed them.
			invalidateOptionsMenu();

			if (viewOpen == 0) {
				new GetAppSharedPreferenceFiles().execute();
			}
			if (viewOpen == 1) {
				new GetAppDatabaseFiles().execute();
			}
			if (viewOpen == 2) {
				new GetAppFolderFiles().execute();
			}
		}
	}

	public class SortFolder implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2) {
			// Only sorts by kind: a folder before a file gives -1, the reverse 1, and two of the
			// same kind 0, keeping their earlier order.
			return (f1.isDirectory() == f2.isDirectory() ? 0
					: (f1.isDirectory() && !f2.isDirectory() ? -1
					: 1));
		}
	}

	public class SortFileName implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2) {
			// Case-sensitive String order, so "Zeta" sorts before "alpha".
			return f1.getName().compareTo(f2.getName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_app, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem action_preference = menu.findItem(R.id.action_preference);
		MenuItem action_database = menu.findItem(R.id.action_database);
		MenuItem action_files = menu.findItem(R.id.action_files);
		MenuItem action_previous = menu.findItem(R.id.action_previous);

		// While browsing below the data root only "previous" shows, so the top-level lists cannot
		// be picked mid-navigation.
		action_preference.setVisible(!fileNavigationMenuItemVisible);
		action_database.setVisible(!fileNavigationMenuItemVisible);
		action_files.setVisible(!fileNavigationMenuItemVisible);

		action_previous.setVisible(fileNavigationMenuItemVisible);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_preference:
				// Every item checks for root again before starting a task, since each task runs
				// su.
				if (!Utils.isRooted()) {
					Toast.makeText(this, "Device not rooted", Toast.LENGTH_SHORT).show();
				} else {
					new GetAppSharedPreferenceFiles().execute();
				}
				break;

			case R.id.action_database:
				if (!Utils.isRooted()) {
					Toast.makeText(this, "Device not rooted", Toast.LENGTH_SHORT).show();
				} else {
					new GetAppDatabaseFiles().execute();
				}
				break;

			case R.id.action_files:
				if (!Utils.isRooted()) {
					Toast.makeText(this, "Device not rooted", Toast.LENGTH_SHORT).show();
				} else {
					new GetAppFolderFiles().execute();
				}
				break;

			case R.id.action_previous:
				if (!Utils.isRooted()) {
					Toast.makeText(this, "Device not rooted", Toast.LENGTH_SHORT).show();
				} else {
					// Pops one folder level; at the data root the item does nothing. Returning to
					// the root restores the menu and shows the package as subtitle again.
					if (DIRECTORIES.size() > 0) {
						DIRECTORIES.remove(DIRECTORIES.size() - 1);

						if (DIRECTORIES.size() == 0) {
							fileNavigationMenuItemVisible = false;
							invalidateOptionsMenu();
							getSupportActionBar().setSubtitle(APP_PACKAGE);
						}
						new GetAppFolderFiles().execute();
					}
				}
				break;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back walks up one folder at a time, e.g. ["files","cache"] lists /files next, then the
		// root; only at the root does it close the activity.
		if (DIRECTORIES.size() > 0) {
			DIRECTORIES.remove(DIRECTORIES.size() - 1);
			if (DIRECTORIES.size() == 0) {
				fileNavigationMenuItemVisible = false;
				invalidateOptionsMenu();
				getSupportActionBar().setSubtitle(APP_PACKAGE);
			}
			new GetAppFolderFiles().execute();
		} else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!Utils.isRooted()) {
			Tapjoy.onActivityStart(this);
		}
	}
}
