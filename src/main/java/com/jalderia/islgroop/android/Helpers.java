/*
 * Static helpers shared across the app's screens: soft keyboard control, a network check, MAC
 * address listing, build and server-address checks, dp to pixel conversion, and clearing or
 * exporting files. The only state kept is two static fields, a cached debuggable result and a
 * forced-server switch, which isEnilnolsiServerForced combines. None of it is synchronized.
 */
package com.jalderia.islgroop.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains helper methods available to all activities
 */
public class Helpers {
	private static final String LOG_TAG = "ISLGroop/Helpers";
	/**
	 * Set by setForceEnilnolsiServer, and it only takes effect in a debuggable build.
	 */
	private static boolean enilnolsiServerForced;

	public static void forceOverflowMenu(Activity activity) {
		// Uses reflection to clear the permanent menu key flag so that
		// the overflow button is shown
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			// getDeclaredField throws instead of returning null when the field is absent, so that
			// case ends in the catch below and the menu is left unchanged.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// 'it is what it is' - we can't control this
		}
	}

	public static void showSoftKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The forced toggle comes before the forced show, so the keyboard comes up even when the
		// plain show request alone would not open it.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	public static void hideSoftKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// No active network, or one that is not yet connected, both give false.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns all available MAC addresses, null if there is no any
	 * @return MAC addresses list
	 */
	public static List<String> getMACAddresses() {
		try {
			List<String> addresses = new ArrayList<String>();

			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif: all) {
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					continue;
				}

				StringBuilder mac = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits and a colon; for the bytes 0x0A
					// and 0xFF this gives "0A:FF:", and the trailing colon is then removed below.
					mac.append(String.format("%02X:",b));
				}

				// A zero-length hardware address leaves the builder empty, and an empty string is
				// still added to the list.
				if (mac.length() > 0) {
					mac.deleteCharAt(mac.length() - 1);
				}
				addresses.add(mac.toString());
			}

			// Callers get null instead of an empty list, both when no interface has an address and
			// when any exception is thrown.
			return addresses.isEmpty() ? null : addresses;
		} catch (Exception err) {
			Log.wtf(LOG_TAG, "Error when getting MAC addresses", err);
			return null;
		}
	}

	/**
	 * Cached for the life of the process after the first lookup, so the first caller's context
	 * decides the answer for every later call.
	 */
	private static Boolean isDebuggable = null;
	public static boolean isDebuggable(Context context) {
		if (Helpers.isDebuggable == null) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				Helpers.isDebuggable = (appInfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			} catch (NameNotFoundException e) {
				// A package that cannot be found is treated as not debuggable, and that result is
				// cached too.
				Helpers.isDebuggable = false;
			}
		}
		return Helpers.isDebuggable;
	}

	public static void setForceEnilnolsiServer(boolean force) {
		Helpers.enilnolsiServerForced = force;
	}

	public static boolean isEnilnolsiServerForced(Context context) {
		return (Helpers.enilnolsiServerForced && isDebuggable(context));
	}

	public static boolean isDefaultServer(Context context) {
		String defaultAddress = context.getString(R.string.default_server_address);
		String currentAddress = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_server_address), defaultAddress);
		// Only the part of the default address from its first dot onward is compared. Any saved
		// address ending with the same domain as the default counts as the default server,
		// whatever comes before it.
		return currentAddress.endsWith(defaultAddress.substring(defaultAddress.indexOf(".")));
	}

	public static int dpsToPixels(int dps) {
		Resources r = App.app.getResources();
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.0, so 5 pixels. It needs App.app to be set already.
		return (int)((dps) * r.getDisplayMetrics().density + 0.5f);
	}

	public static void clearDirectory(File dir) {
		if (dir.isDirectory()) {
			// Recurses into subdirectories and deletes only files, so the directory tree itself is
			// left in place but empty.
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					clearDirectory(file);
				} else {
					file.delete();
				}
			}
		}
	}

	public static void exportFileToFileSystem(Context context, int resourceId, File file) {
		// The old file is removed first, so a failed export never leaves the previous copy behind.
		if (file.exists()) {
			Log.i(LOG_TAG, "Deleting old file " + file.getAbsolutePath());
			file.delete();
		}
		InputStream is = context.getResources().openRawResource(resourceId);
		FileOutputStream fos = null;
		try {
			Log.d(LOG_TAG, "Exporting file to " + file.getAbsolutePath());
			fos = new FileOutputStream(file);

			// The resource is copied in 10 KiB chunks.
			byte[] buffer = new byte[10 * 0x400];
			int numBytesRead = 0;

			// read returns -1 at the end of the stream, which stops the loop.
			while ((numBytesRead = is.read(buffer, 0, buffer.length)) > 0) {
				fos.write(buffer, 0, numBytesRead);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error while exporting file " + file.getAbsolutePath(), e);
			// A partly written file is not kept, so the next export starts again.
			file.delete();
		} finally {
			// Each stream is closed on its own and close errors are ignored, so a failure closing
			// the input still lets the output be closed.
			try {
				is.close();
			} catch (IOException e) {}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
	}

}
