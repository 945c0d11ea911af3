package com.selverel.galderma.jobs;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.visualiser.faceadjust.FaceAdjustFragment;
import com.selverel.galderma.visualiser.video.camera.CameraView;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.libs.widget.SeekBarEx;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Making a face model through the app, for every job that needs one: makeModel(activity, tab).
 * The test plays the host: a back camera (orientation 90) and its preview frames, drawn here.
 */
public class FaceModelSteps {

    /** A 640x480 preview frame: a skin-coloured oval (radii rx, ry) on blue. */
    public static Bitmap face(float rx, float ry, float offset) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 60, 200));
        Paint p = new Paint();
        p.setColor(Color.rgb(224, 172, 140));
        new Canvas(b).drawOval(320 + offset - rx, 240 - ry, 320 + offset + rx, 240 + ry, p);
        return b;
    }

    /** Registers a back camera, accepts the terms and starts the app on the coach screen. */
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

    public static void tab(MainActivity a, BottomNavMenu which) {
        click(a.getWindow().getDecorView().findViewWithTag(which));
    }

    /** The tab, then "ADD YOUR 3D IMAGE" on its welcome page; waits for the camera. */
    public static void openRecorder(MainActivity a, BottomNavMenu fromTab) {
        tab(a, fromTab);
        click(a.curTabFragment().getView().findViewById(R.id.welcome_add_3d_image));
        waitForCamera(a);
    }

    /** The recorder's camera view opens the camera once laid out, 1 s after it starts. */
    public static void waitForCamera(MainActivity a) {
        for (int i = 0; i < 40 && camera(a) == null; i++) ShadowLooper.idleMainLooper(500, MILLISECONDS);
        if (camera(a) == null) throw new AssertionError("the camera preview did not start");
    }

    static Camera camera(MainActivity a) {
        return AppLauncher.findFirst(a.curTabFragment().getView(), CameraView.class).camera();
    }

    /** START, a frame at each capture time (2.75, 6.5, 15 s), then the stop at 23 s. */
    public static void capture(MainActivity a, Bitmap front, Bitmap left, Bitmap right) {
        click(a.curTabFragment().getView().findViewById(R.id.startBtn));
        Camera camera = camera(a);
        long[] at = {2750, 6500, 15000};
        Bitmap[] frames = {front, left, right};
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(at[i] - (i == 0 ? 0 : at[i - 1]), MILLISECONDS);
            Shadows.shadowOf(camera).invokePreviewCallback(nv21(frames[i]));
        }
        Object recorder = field(a.curTabFragment(), "mPictureRecorder");
        waitFor(() -> field(recorder, "frontBitmap") != null && field(recorder, "leftBitmap") != null
                && field(recorder, "rightBitmap") != null);
        ShadowLooper.idleMainLooper(23000 - 15000, MILLISECONDS);
    }

    /** ACCEPT on the recorder; waits until the face search ends ("front" or "needRetake"). */
    public static FaceAdjustFragment acceptCapture(MainActivity a) {
        click(a.curTabFragment().getView().findViewById(R.id.acceptBtn));
        FaceAdjustFragment f = (FaceAdjustFragment) a.curTabFragment();
        waitFor(() -> state(f).equals("front") || state(f).equals("needRetake"));
        return f;
    }

    public static String state(FaceAdjustFragment f) {
        return String.valueOf(field(f, "mState"));
    }

    /** ACCEPT on the front, left and right points, a brightness, then SAVE; waits for the next page. */
    public static void adjustAndSave(MainActivity a, FaceAdjustFragment f, double brightness) {
        for (int i = 0; i < 3; i++) click(f.getView().findViewById(R.id.acceptBtn));
        View colour = f.getChildFragmentManager().getFragments().get(0).getView();
        click(colour.findViewById(R.id.brightnessBtn));
        ((SeekBarEx) colour.findViewById(R.id.slider)).setValue(brightness);
        click(colour.findViewById(R.id.applyContainer));
        click(colour.findViewById(R.id.saveBtn));
        waitFor(() -> a.curTabFragment() != f);
    }

    /** The whole path from a tab: capture of three face frames, points, colour, SAVE. */
    public static void makeModel(MainActivity a, BottomNavMenu fromTab) {
        openRecorder(a, fromTab);
        capture(a, face(190, 140, 0), face(190, 140, -40), face(190, 140, 40));
        adjustAndSave(a, acceptCapture(a), 0.25);
    }

    public static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits in real time for the app's worker threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The picture as an NV21 preview frame (BT.601 Y plane, then V/U at half resolution). */
    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, bl = px[i] & 0xff, x = i % w, y = i / w;
            out[i] = (byte) ((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16);
            if (x % 2 == 0 && y % 2 == 0) {
                int uv = w * h + (y / 2) * w + x;
                out[uv] = (byte) ((112 * r - 94 * g - 18 * bl + 128 >> 8) + 128);
                out[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128);
            }
        }
        return out;
    }
}
