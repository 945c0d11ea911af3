package com.selverel.libs.nativelink;

import android.app.Activity;

import java.util.HashSet;

/**
 * Loads the app's native libraries and holds the activity that native code works for.
 */
public class JNIHelper {

	private static final HashSet<String> sLoaded = new HashSet<String>();

	private final Activity mActivity;

	private JNIHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Loads lib{name}.so with System.loadLibrary, once per name; later calls for the same name
	 * do nothing.
	 */
	public static synchronized void smartLoadLibrary(String name) {
		if (sLoaded.contains(name)) {
			return;
		}
		System.loadLibrary(name);
		sLoaded.add(name);
	}

	public static JNIHelper init(Activity activity) {
		return new JNIHelper(activity);
	}
}
