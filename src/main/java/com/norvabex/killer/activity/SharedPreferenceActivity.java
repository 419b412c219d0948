/*
 * Shows and edits the entries of one app's shared-preference XML file, chosen by the package and
 * file-name extras. Because the file sits in another app's private data folder, the loader first
 * lends it to this app's group (770) through a root shell, as does a restart, and onStop gives it
 * back to its owner's group with mode 660.
 * GetSharedPreferenceEntries pull-parses the file off the main thread into SharedPreference items
 * for the list. Tapping an item opens a dialog whose Save button rewrites the matching element
 * through a DOM parse and transform, then reloads the list. A search box filters the adapter, and
 * the stored filter text is applied again after every reload.
 */
package com.norvabex.killer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.adapter.SharedPreferenceArrayAdapter;
import com.norvabex.killer.model.SharedPreference;
import com.google.android.gms.analytics.HitBuilders;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SharedPreferenceActivity extends aagActivity {

    ListView lvSharedPreference;
    EditText inputSearch;
    LinearLayout llSharedPreference;
    ProgressBar pbLoading;
    RelativeLayout rlMain;

    Banner mAdView;

    /**
     * Both names start empty; empty names fail isPlainName, so runAsRoot does nothing when the
     * extras never arrive.
     */
    private String APP_PACKAGE = "";
    private String APP_PREFERENCE = "";

    List<SharedPreference> sharedPreferenceList = new ArrayList<>();
    SharedPreferenceArrayAdapter sharedPreferenceArrayAdapter;

    String filter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_preference);

        lvSharedPreference = (ListView) findViewById(R.id.lvSharedPreference);
        llSharedPreference = (LinearLayout) findViewById(R.id.llSharedPreference);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        Bundle extras = getIntent().getExtras();
        // Without extras finish() is called, but the rest of onCreate still runs with the empty
        // names.
        if (extras != null) {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
            APP_PREFERENCE = extras.getString(Utils.EXTRA_PREFERENCE_NAME);
            try {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                // Icon and label come from the target package; if it is not installed, the
                // exception is logged, the default title remains, and the subtitle is still set.
                getSupportActionBar().setIcon(Utils.appLogoResize(SharedPreferenceActivity.this,
                        getPackageManager().getApplicationIcon(APP_PACKAGE)));
                getSupportActionBar().setTitle(getPackageManager().
                        getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            getSupportActionBar().setSubtitle(APP_PREFERENCE);
        } else {
            finish();
        }

        ((aagApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.spActivity))
                .setAction(APP_PACKAGE)
                .setLabel(APP_PREFERENCE)
                .build());

        rlMain = (RelativeLayout) findViewById(R.id.rlMain);
        mAdView = (Banner) findViewById(R.id.adView);
        mAdView.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                // The banner is shown only when the Utils banner flag is on; rlMain then gets a
                // bottom margin equal to the banner's measured height so the list is not hidden
                // under it.
                if (Utils.showBannerAd(SharedPreferenceActivity.this)) {
                    mAdView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlMain.getLayoutParams();
                    lp.setMargins(0, 0, 0, mAdView.getMeasuredHeight());
                    rlMain.setLayoutParams(lp);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) { }

            @Override
            public void onClick(View view) { }
        });

        // Adapter and sharedPreferenceList start as the same list; reloads go through the
        // adapter's clear and add.
        sharedPreferenceArrayAdapter = new SharedPreferenceArrayAdapter(this, sharedPreferenceList);

        lvSharedPreference.setAdapter(sharedPreferenceArrayAdapter);
        lvSharedPreference.setOnItemClickListener(onItemClickListener);

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The text is stored in filter so onPostExecute can apply the same query again
                // after a reload.
                sharedPreferenceArrayAdapter.getFilter().filter(cs);
                filter = cs.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,	int arg3) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        new GetSharedPreferenceEntries().execute();
    }

    // Opens (770 to this app's group) or restores (660) the preference file through a root shell
    public void runAsRoot(boolean open) {
        // This runs before any shell is started; a name such as ".." or "a/b" would let the built
        // path leave the preferences folder, so such input makes the whole call a no-op.
        if (!isPlainName(APP_PACKAGE) || !isPlainName(APP_PREFERENCE)) {
            return;
        }

        String[] paths = new String[1];
        // Path is the data directory, then /data/, the package name, the Utils.SHARED_PREFS folder
        // and the file name; the loader and Save build the same path.
        paths[0] = Environment.getDataDirectory().toString()
                + "/data/"
                + APP_PACKAGE
                + "/" + Utils.SHARED_PREFS + "/" + APP_PREFERENCE;

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // Inside the quotes each ' becomes '\'' which closes the quote, adds an escaped quote
            // and reopens it; for example it's turns into 'it'\''s'.
            for (String path : paths) {
                os.writeBytes(Utils.chgrp(path, open));
                // Quote the path so the shell treats it as a single argument
                os.writeBytes("chmod" + (open ? " 770 " : " 660 ")
                        + "'" + path.replace("'", "'\\''") + "'" + "\n");
            }
            // exit is written and flushed before waitFor, so the su shell stops reading its input
            // and waitFor can return.
            os.writeBytes("exit\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            // Failures are only logged; callers continue whether or not the chmod took effect.
            e.printStackTrace();
        }
    }

    // A package or preference name is a single path component
    private static boolean isPlainName(String name) {
        // For example "settings.xml" passes, while null, "", ".", "..", "../x" and any name
        // holding a NUL character fail.
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop gives the file back, off the main thread and in order with the loader.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(false));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart opens the file again for reloads and saves.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(true));
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SharedPreference sharedPreference = sharedPreferenceArrayAdapter.get(position);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SharedPreferenceActivity.this);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_key, null);

            dialogBuilder.setTitle("Edit " + sharedPreference.getKey());
            dialogBuilder.setView(dialogView);

            TextView tvType = (TextView) dialogView.findViewById(R.id.tvType);
            tvType.setText(sharedPreference.getType());

            final EditText etValue = (EditText) dialogView.findViewById(R.id.etValue);
            etValue.setText(sharedPreference.getValue());

            // Input type follows the type name: int and long allow digits only, float also allows
            // a decimal point, and string keeps the layout's default.
            if (sharedPreference.getType().contains("int")
                    || sharedPreference.getType().contains("long")) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (sharedPreference.getType().contains("float")) {
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
            }

            SwitchCompat scBoolean = (SwitchCompat) dialogView.findViewById(R.id.scBoolean);
            // For booleans the switch replaces the text field and writes "true" or "false" into
            // the hidden etValue, so Save always reads the new value from etValue.
            if (sharedPreference.getType().contains("boolean")) {
                etValue.setVisibility(View.GONE);
                scBoolean.setVisibility(View.VISIBLE);
                scBoolean.setChecked(Boolean.parseBoolean(sharedPreference.getValue()));
                scBoolean.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        etValue.setText(isChecked ? "true" : "false");
                    }
                });
            }

            dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Save rebuilds the same path used by runAsRoot and the loader, and relies
                        // on the mode that they opened.
                        File file = new File(Environment.getDataDirectory().toString()
                                + "/data/"
                                + APP_PACKAGE
                                + "/" + Utils.SHARED_PREFS + "/" + APP_PREFERENCE);

                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                        // Entity references are kept as nodes instead of being replaced by their
                        // text.
                        docFactory.setExpandEntityReferences(false);
                        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                        org.w3c.dom.Document doc = docBuilder.parse(file);

                        // Only two levels are walked: the document's children, such as the root
                        // map element, and their direct children, the entries.
                        NodeList mainNodes = doc.getChildNodes();

                        for (int i=0; i<mainNodes.getLength(); i++) {
                            NodeList subNodes = mainNodes.item(i).getChildNodes();
                            for (int j=0; j<subNodes.getLength(); j++) {
                                Node node = subNodes.item(j);
                                NamedNodeMap namedNodeMap =  node.getAttributes();

                                // Text nodes, such as the whitespace between entries, return a
                                // null attribute map and are skipped.
                                if (namedNodeMap != null) {
                                    // An entry is chosen when its first attribute's value equals
                                    // the key.
                                    if (namedNodeMap.item(0).getNodeValue().equals(sharedPreference.getKey())) {
                                        // Scalar entries keep their value in the second attribute,
                                        // while string entries keep it as element text.
                                        if (node.getNodeName().contains("int")
                                                || node.getNodeName().contains("boolean")
                                                || node.getNodeName().contains("float")
                                                || node.getNodeName().contains("long")) {
                                            namedNodeMap.item(1).setNodeValue(etValue.getText().toString());
                                        }
                                        if (node.getNodeName().contains("string")) {
                                            node.setTextContent(etValue.getText().toString());
                                        }
                                    }
                                }
                            }
                        }

                        // The edited document is written back over the same file with indentation
                        // turned on.
                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                        StreamResult result = new StreamResult(file);
                        DOMSource source = new DOMSource(doc);
                        transformer.transform(source, result);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(SharedPreferenceActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                    }

                    new GetSharedPreferenceEntries().execute();
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            });

            dialogBuilder.create().show();
        }
    };

    /**
     * onPreExecute clears the list and shows the spinner; doInBackground parses the file into a
     * new list; onPostExecute fills the adapter and applies the filter again.
     */
    public class GetSharedPreferenceEntries extends AsyncTask<Void, Void, ArrayList<SharedPreference>> {
        @Override
        protected void onPreExecute() {
            sharedPreferenceArrayAdapter.clear();
            pbLoading.setVisibility(View.VISIBLE);
            llSharedPreference.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<SharedPreference> doInBackground(Void... params) {
            ArrayList<SharedPreference> sharedPreferences = new ArrayList<>();
            // The mode must be opened before the file is read.
            runAsRoot(true);

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser xpp = factory.newPullParser();

                File file = new File(Environment.getDataDirectory().toString()
                        + "/data/"
                        + APP_PACKAGE
                        + "/" + Utils.SHARED_PREFS + "/" + APP_PREFERENCE);

                InputStream is = new FileInputStream(file.getPath());
                InputStreamReader ir = new InputStreamReader(is);
                xpp.setInput(ir);

                int eventType = xpp.getEventType();
                // A starting item gives the TEXT branch a non-null object to check before the
                // first entry tag is seen.
                SharedPreference sharedPreference = new SharedPreference();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                    } else if (eventType == XmlPullParser.START_TAG) {
                        // Entries lie one level below map; the strings inside a set entry are
                        // deeper and have no attributes.
                        if (xpp.getDepth() == 2 && (xpp.getName().contains("boolean") || xpp.getName().contains("int")
                                || xpp.getName().contains("float") || xpp.getName().contains("long")
                                || xpp.getName().contains("string") || xpp.getName().contains("set"))) {
                            // Each recognised tag starts a new item: attribute 0 is the key, and
                            // for scalar types attribute 1 is the value.
                            sharedPreference = new SharedPreference();
                            sharedPreference.setType(xpp.getName());
                            sharedPreference.setKey(xpp.getAttributeValue(0));
                            if (xpp.getName().contains("boolean") || xpp.getName().contains("int")
                                    || xpp.getName().contains("float") || xpp.getName().contains("long")) {
                                sharedPreference.setValue(xpp.getAttributeValue(1));
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (sharedPreference.getType() != null && sharedPreference.getType().contains("string")) {
                            // Text made only of whitespace, such as indentation between tags, is
                            // ignored, so it never overwrites a string value.
                            if (xpp.getText().trim().length() > 0) {
                                sharedPreference.setValue(xpp.getText());
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Every closing entry tag adds the current item; for example, <string
                        // name="a">x</string> is added once, when its end tag is reached.
                        if (xpp.getDepth() == 2 && !xpp.getName().contains("map")) {
                            sharedPreferences.add(sharedPreference);
                        }
                    }
                    eventType = xpp.next();
                }
                ir.close();

            } catch (Exception e) {
                // A parse error stops reading, but the items collected so far are still returned.
                System.out.println("XML Pasing Excpetion = " + e);
            }

            return sharedPreferences;
        }

        @Override
        protected void onPostExecute(ArrayList<SharedPreference> sharedPreferences) {
            super.onPostExecute(sharedPreferences);

            for (SharedPreference sharedPreference: sharedPreferences) {
                sharedPreferenceArrayAdapter.add(sharedPreference);
            }

            // The stored search text is applied to the new items so the visible list matches the
            // search box.
            sharedPreferenceArrayAdapter.getFilter().filter(filter);
            sharedPreferenceArrayAdapter.notifyDataSetChanged();

            pbLoading.setVisibility(View.GONE);
            llSharedPreference.setVisibility(View.VISIBLE);
        }
    }
}
