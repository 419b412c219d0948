/*
 * Shows one file of an app's private data folder as text and saves the edited text back. Like its
 * sibling screens it lends the file to this app's group (770) through a root shell in onCreate and
 * on a restart, and gives it back with mode 660 in onStop. The line ending that the read records is
 * restored by the write.
 */
package com.norvabex.killer.activity;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.norvabex.killer.R;
import com.norvabex.killer.Utils;
import com.norvabex.killer.common.TextFileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class FileActivity extends aagActivity {

    private String APP_PACKAGE = "";
    private String FILE_PATH = "";

    EditText etFileContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        etFileContent = (EditText) findViewById(R.id.etFileContent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
            FILE_PATH = extras.getString(Utils.EXTRA_FILE_PATH);
            try {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
                getSupportActionBar().setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            getSupportActionBar().setSubtitle(new File(FILE_PATH).getName());
        } else {
            finish();
            return;
        }

        runAsRoot(true);
        etFileContent.setText(TextFileUtils.readTextFile(new File(FILE_PATH)));
    }

    // Opens (770 to this app's group) or restores (660) the file through a root shell
    public void runAsRoot(boolean open) {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes(Utils.chgrp(FILE_PATH, open));
            os.writeBytes("chmod" + (open ? " 770 " : " 660 ") + Utils.shellQuote(FILE_PATH) + "\n");
            os.writeBytes("exit\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(false));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> runAsRoot(true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            boolean saved = TextFileUtils.writeTextFile(FILE_PATH, etFileContent.getText().toString());
            Toast.makeText(this, saved ? "Saved" : "Save failed", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
