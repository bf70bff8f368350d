package com.jalderia.islgroop.android.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Loader for one web request. The result is cached: a started loader delivers the cached result
 * again instead of loading twice, and loads only when it has none or its content changed.
 * loadInBackground also works when called directly, outside a LoaderManager.
 */
public abstract class WebLoader<T extends WebLoaderResponse> extends AsyncTaskLoader<T> {
    private static final int TIMEOUT_MS = 30000;

    private T mResult;

    public WebLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }

    /**
     * Fetches url and parses the reply as a JSON object. A null body makes a plain GET; otherwise
     * the body is POSTed as JSON.
     */
    protected JSONObject getRemoteJsonObject(String url, JSONObject body) throws IOException, JSONException {
        if (body == null) {
            return request(url, null, null);
        }
        return request(url, "application/json; charset=utf-8", body.toString());
    }

    /**
     * POSTs the fields form-urlencoded to url and parses the reply as a JSON object.
     */
    protected JSONObject getRemoteJsonObject(String url, ArrayList<Pair<String, String>> form) throws IOException, JSONException {
        StringBuilder encoded = new StringBuilder();
        for (Pair<String, String> field : form) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(field.first, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(field.second != null ? field.second : "", "UTF-8"));
        }
        return request(url, "application/x-www-form-urlencoded; charset=utf-8", encoded.toString());
    }

    /**
     * Makes the request (GET without content, else POST) and parses the UTF-8 reply. A reply with
     * an HTTP error status is reported as an IOException.
     */
    private static JSONObject request(String url, String contentType, String content) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (content != null) {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
                return new JSONObject(new String(reply.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Escapes text for the legacy wire format (see UnicodeEscape.escape).
     */
    protected static String unicodeEscape(String text) {
        return UnicodeEscape.escape(text);
    }
}
