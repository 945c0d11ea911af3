package com.selverel.galderma.jobs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.visualiser.faceadjust.FaceAdjustFragment;
import com.selverel.galderma.visualiser.video.camera.CameraView;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.libs.widget.SeekBarEx;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The steps of making a face model through the app, reused by the jobs that need one. The test
 * plays the host: a back camera and the preview frames, pictures the test draws.
 */
public class FaceModelSteps {

    /** A face-like picture as the back camera sends it: a skin-coloured oval on blue. */
    public static Bitmap face(float rx, float ry, float offset) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 60, 200));
        Paint p = new Paint();
        p.setColor(Color.rgb(224, 172, 140));
        new Canvas(b).drawOval(320 + offset - rx, 240 - ry, 320 + offset + rx, 240 + ry, p);
        return b;
    }

    public static Bitmap face() {
        return face(190, 140, 0);
    }

    /** Registers a back camera and accepts the terms, then starts the app on the coach screen. */
    public static MainActivity launch() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE)
                .edit().putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        return (MainActivity) AppLauncher.launch();
    }

    /** Clicks a bottom-bar tab. */
    public static void tab(Activity a, BottomNavBar.BottomNavMenu which) {
        click(a.getWindow().getDecorView().findViewWithTag(which));
    }

    /** From the page the tab opens: "ADD YOUR 3D IMAGE", then waits for the camera preview. */
    public static void openRecorder(MainActivity a, BottomNavBar.BottomNavMenu fromTab) {
        tab(a, fromTab);
        click(a.curTabFragment().getView().findViewById(R.id.welcome_add_3d_image));
        waitForCamera(a);
    }

    /** Lets the recorder's camera view lay out and open the camera (it starts 1 s after). */
    public static void waitForCamera(MainActivity a) {
        for (int i = 0; i < 40 && camera(a) == null; i++)
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (camera(a) == null) throw new AssertionError("the camera preview did not start");
    }

    static Camera camera(MainActivity a) {
        return AppLauncher.findFirst(a.curTabFragment().getView(), CameraView.class).camera();
    }

    /** START, then one frame at each capture time, then the stop time: RETAKE/ACCEPT show. */
    public static void capture(MainActivity a, Bitmap front, Bitmap left, Bitmap right) {
        View page = a.curTabFragment().getView();
        click(page.findViewById(R.id.startBtn));
        Camera camera = camera(a);
        long[] at = {2750, 6500, 15000};
        long now = 0;
        Bitmap[] frames = {front, left, right};
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(at[i] - now, java.util.concurrent.TimeUnit.MILLISECONDS);
            now = at[i];
            Shadows.shadowOf(camera).invokePreviewCallback(nv21(frames[i]));
        }
        final Object recorder = field(a.curTabFragment(), "mPictureRecorder");
        waitFor(() -> field(recorder, "frontBitmap") != null && field(recorder, "leftBitmap") != null
                && field(recorder, "rightBitmap") != null, 10000);
        ShadowLooper.idleMainLooper(23000 - now, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** ACCEPT on the recorder, then waits until the face search has ended. */
    public static FaceAdjustFragment acceptCapture(MainActivity a) {
        click(a.curTabFragment().getView().findViewById(R.id.acceptBtn));
        final FaceAdjustFragment f = (FaceAdjustFragment) a.curTabFragment();
        waitFor(() -> state(f).equals("front") || state(f).equals("needRetake"), 20000);
        return f;
    }

    /** The face-adjust step: loading, needRetake, front, left, right or done. */
    public static String state(FaceAdjustFragment f) {
        return String.valueOf(field(f, "mState"));
    }

    /** A field the page keeps to itself (the pictures a capture holds, the step it is on). */
    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** ACCEPT on the front, left and right points, a brightness change, then SAVE. */
    public static void adjustAndSave(MainActivity a, FaceAdjustFragment f, double brightness) {
        View page = f.getView();
        for (int i = 0; i < 3; i++) {
            click(page.findViewById(R.id.acceptBtn));
        }
        View colour = f.getChildFragmentManager().getFragments().get(0).getView();
        click(colour.findViewById(R.id.brightnessBtn));
        ((SeekBarEx) colour.findViewById(R.id.slider)).setValue(brightness);
        click(colour.findViewById(R.id.applyContainer));
        click(colour.findViewById(R.id.saveBtn));
        waitFor(() -> a.curTabFragment() != f, 20000);
    }

    /** The whole path: tab, capture of three face pictures, points, colour, save. */
    public static void makeModel(MainActivity a, BottomNavBar.BottomNavMenu fromTab) {
        openRecorder(a, fromTab);
        capture(a, face(), face(190, 140, -40), face(190, 140, 40));
        adjustAndSave(a, acceptCapture(a), 0.25);
    }

    public static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The picture as an NV21 preview frame. */
    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
                out[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp((112 * r - 94 * g - 18 * bl + 128 >> 8) + 128);
                    out[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
