package com.selverel.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import org.acra.ACRA;

/**
 * Holds the running Application, set first thing in Application.onCreate, for code that has no
 * Context of its own.
 */
public class AppKeys {

    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        return sApplication;
    }

    public static AssetManager getAssetManager() {
        return sApplication.getAssets();
    }

    /**
     * True when no Application has been set, as in a layout editor, which renders views without
     * running the application.
     */
    public static boolean isInEditMode() {
        return sApplication == null;
    }

    /** True when the installed build is debuggable, as a build signed with the debug key is. */
    public static boolean isDebugKey() {
        return (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Starts ACRA crash reporting, configured by the application's @ReportsCrashes annotation. */
    public static void initACRA(Application application) {
        ACRA.init(application);
    }
}
