/*
 * Loads the native "selverel" library when the class is loaded. On creation it registers itself
 * with AppKeys, starts crash reporting only when the key is not a debug key, and initialises
 * Flurry.
 */
package com.selverel.galderma;

import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.utils.AppKeys;
import com.selverel.utils.Flurry;

import greendroid.app.GDApplication;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class Application extends GDApplication {

	static {
		JNIHelper.smartLoadLibrary("selverel");
	}

	@Override
    public void onCreate() {
		super.onCreate();

		AppKeys.setApplication(this);
		if (!AppKeys.isDebugKey()) {
			AppKeys.initACRA(this);
		}
		// Flurry initialization
		Flurry.init("YOUR_FLURRY_API_KEY");
	}
}
