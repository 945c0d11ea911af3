package com.selverel.libs.widget;

import android.app.Activity;
import android.view.View;

/**
 * Finds the widgets of an activity's content.
 */
public class WidgetManager {

    /** The view with the given id in the activity's content, or null when there is none. */
    public static View findViewById(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
