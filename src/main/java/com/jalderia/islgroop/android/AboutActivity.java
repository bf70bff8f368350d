package com.jalderia.islgroop.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.activity.ISLAbstractActivity;

/**
 * Shows what the app is and which version is installed.
 */
public class AboutActivity extends ISLAbstractActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.menu_screen__about);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_screen_version, getVersion()));
    }

    /**
     * The version name, or the version code when the package has no name.
     */
    private String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            IslLog.e(TAG, "Own package not found", e);
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
