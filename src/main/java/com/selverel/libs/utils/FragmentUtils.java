package com.selverel.libs.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Helpers for support-library fragments.
 */
public class FragmentUtils {

    /**
     * The nearest parent fragment of fragment that is an instance of type, else its activity if
     * that is one, else null. The fragment itself is not considered.
     */
    public static <T> T getParent(Fragment fragment, Class<T> type) {
        for (Fragment f = fragment.getParentFragment(); f != null; f = f.getParentFragment()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        Activity activity = fragment.getActivity();
        if (type.isInstance(activity))
            return type.cast(activity);
        return null;
    }
}
