package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Toast;

import com.selverel.libs.utils.ThreadUtils;

/**
 * Toasts and OK dialogs. They may be called from any thread; off the main thread they are posted
 * to it.
 */
public class DialogUtils {

    /** Shows text in a long toast. */
    public static void makeToast(final String text) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppKeys.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shows the string resource in a long toast. */
    public static void makeToast(final int stringId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppKeys.getContext(), stringId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A dialog with a title, a message (both string resources) and an OK button. */
    public static void showOk(final Activity activity, final int titleId, final int messageId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(titleId)
                        .setMessage(messageId)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** A dialog with a message and an OK button. */
    public static void showOk(final Activity activity, final String message) {
        onMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** A dialog with a title, a message and an OK button. */
    public static void showOk(final Activity activity, final String title, final String message) {
        onMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            ThreadUtils.asyncMain(r);
    }
}
