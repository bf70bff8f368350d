package com.jalderia.islgroop.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.activity.ISLAbstractActivity;
import com.jalderia.islgroop.android.translations.Translations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the app's log file, which can be sent by mail or deleted. The file is read on the
 * background thread while a progress message is shown.
 */
public class LogActivity extends ISLAbstractActivity {
    private static final String TAG = "LogActivity";

    /**
     * The text shown; null while reading and when there is no log.
     */
    private String mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);
        setTitle(R.string.log_screen__log);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        loadLog();
    }

    private void loadLog() {
        showStatus(true, R.string.login_screen__retrieving_log);
        final File logFile = IslLog.getLogFile(this);
        App.app.runInBackground(() -> {
            final String text = readLog(logFile);
            runOnUiThread(() -> showLog(text));
        });
    }

    /**
     * Returns null when the file does not exist or cannot be read. Errors go to android.util.Log
     * only, so reading the log does not write to it.
     */
    private static String readLog(File logFile) {
        if (!logFile.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(logFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the log file", e);
            return null;
        }
    }

    /**
     * An empty or missing log shows the "does not exist" message instead of the text.
     */
    private void showLog(String text) {
        mLog = (text == null || text.isEmpty()) ? null : text;
        if (mLog == null) {
            showStatus(false, R.string.login_screen__Log_file_does_not_exists);
        } else {
            findViewById(R.id.log_status).setVisibility(View.GONE);
            findViewById(R.id.log_scroll).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.log_text)).setText(mLog);
        }
        invalidateOptionsMenu();
    }

    /**
     * The message view is a TranslatedTextView, so setting a string id shows it translated.
     */
    private void showStatus(boolean inProgress, int messageId) {
        findViewById(R.id.log_scroll).setVisibility(View.GONE);
        findViewById(R.id.log_status).setVisibility(View.VISIBLE);
        findViewById(R.id.log_progress).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.log_message)).setText(messageId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Sending and deleting are offered only while a log is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean hasLog = mLog != null;
        menu.findItem(R.id.menu_log_send).setVisible(hasLog);
        menu.findItem(R.id.menu_log_delete).setVisible(hasLog);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_log_send:
                sendLog();
                return true;

            case R.id.menu_log_delete:
                IslLog.getLogFile(this).delete();
                showLog(null);
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendLog() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + Translations.t(R.string.log_screen__log));
        send.putExtra(Intent.EXTRA_TEXT, mLog);
        startActivity(Intent.createChooser(send, Translations.t(R.string.log_screen__send_mail)));
    }
}
