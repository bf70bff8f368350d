package com.jalderia.islgroop.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.jalderia.islgroop.android.activity.ISLAbstractActivity;

/**
 * Developer options of debuggable builds: point the website API at the test server, and open the
 * feature flags.
 */
public class DevToolsActivity extends ISLAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_tools);
        setTitle(R.string.title_dev_tools);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        CheckBox forceTestServer = (CheckBox) findViewById(R.id.dev_tools_force_test_server);
        forceTestServer.setChecked(Helpers.isEnilnolsiServerForced(this));
        forceTestServer.setOnCheckedChangeListener(
                (buttonView, isChecked) -> Helpers.setForceEnilnolsiServer(isChecked));

        findViewById(R.id.dev_tools_flags).setOnClickListener(
                v -> startActivity(new Intent(this, FlagsActivity.class)));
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
