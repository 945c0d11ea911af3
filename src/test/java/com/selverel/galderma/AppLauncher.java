/*
 * Starts the app from its manifest launcher intent under Robolectric, ends the splash video, draws
 * the window into a PNG and lists the texts a user would see. launch() builds and resumes the
 * activity, then calls endSplash(), which fires the video's completion listener and drains the
 * main looper so the following screen is in place. screenshot() and visibleTexts() read that
 * finished view tree. All helpers are public and static, so other tests reuse launch(),
 * visibleTexts() and findFirst() without running start().
 */
package com.selverel.galderma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would (the manifest's launcher intent), plays the host's part when the
 * splash video ends, saves a picture of the screen to target/screens/start.png and prints the
 * visible texts. Run with: mvn -q test -Dtest=AppLauncher
 * With -Dlauncher.acceptTerms=true the terms are accepted first, as a returning user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Launch comes first because the screenshot and the text walk both need the post-splash
        // screen.
        Activity activity = launch();
        File png = screenshot(activity, "start");
        System.out.println("Screen saved to " + png.getPath());
        // Texts come out in depth-first order of the view tree.
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** Starts the launcher activity and ends its splash video. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // The preference is committed synchronously before the activity is built, so the launcher
        // sees it in onCreate.
        if (Boolean.getBoolean("launcher.acceptTerms")) {
            context.getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                    .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        }
        // getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
        // and the next line then throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible, so views
        // are attached and measured.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        Activity activity = controller.get();
        endSplash(activity);
        return activity;
    }

    /** The host's part when the splash video ends: its completion listener, if one was set, is called. */
    public static void endSplash(Activity activity) {
        // Takes the first VideoView in depth-first pre-order.
        VideoView video = findFirst(activity.getWindow().getDecorView(), VideoView.class);
        // The listener is called only if the video is visible and has one. It receives null in
        // place of a MediaPlayer. In every case the looper is still idled.
        if (video != null && video.getVisibility() == View.VISIBLE
                && Shadows.shadowOf(video).getOnCompletionListener() != null) {
            Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // Runs the tasks the completion posted, such as fragment changes, so callers see the
        // resulting screen.
        ShadowLooper.idleMainLooper();
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view can still be 0×0 when it has not been laid out, and createBitmap throws
        // IllegalArgumentException for a zero size, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. mkdirs does nothing if the
        // folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE stops the walk for its whole subtree, even for children
        // marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank and whitespace-only texts are dropped. The rest are stored trimmed, and
            // duplicates are kept.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A closed sliding pane covers its first child (the side menu) with the second.
            int first = view instanceof SlidingPaneLayout && !((SlidingPaneLayout) view).isOpen() ? 1 : 0;
            for (int i = first; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Pre-order depth-first search that also tests the starting view itself. isInstance lets
     * subclasses match. Returns null if nothing matches.
     */
    public static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
