/*
 * Exercises face-model creation through the recorder and face-adjust screens using the
 * FaceModelSteps helpers. launch registers a back camera, openRecorder waits for the camera,
 * capture feeds drawn preview frames at the recorder's capture times, and acceptCapture waits for
 * the face search to end. The tests check the saved model files and points, the refusal of bad
 * frames, the retake and cancel paths, replacing an existing model, and when the camera view opens
 * and closes. Saved state is read back through ModelDef, and private fields are read by
 * reflection.
 */
package com.selverel.galderma.jobs;

import static com.selverel.galderma.jobs.FaceModelSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.fragments.WelcomeLayoutAgeMe;
import com.selverel.galderma.visualiser.aging.AgingVisualiserFragment;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.visualiser.faceadjust.FaceAdjustFragment;
import com.selverel.galderma.visualiser.video.VideoRecorder;
import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.galderma.visualiser.video.camera.CameraView;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.libs.widget.dotview.DotView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test calls launch() itself, which clears and re-registers the camera info before the app
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class FaceModelTest {

    /** From TRY_ON: a dragged eye point, the three sides and the colour are saved; try-on opens. */
    @Test
    public void makeModelFromTryOn() throws Exception {
        MainActivity a = launch();
        openRecorder(a, BottomNavMenu.TRY_ON);
        capture(a, face(190, 140, 0), face(190, 140, -40), face(190, 140, 40));
        FaceAdjustFragment f = acceptCapture(a);
        assertEquals("front", state(f));
        DotView dots = AppLauncher.findFirst(f.getView(), DotView.class);
        // The first point of dot group 0 in the dot view's model coordinates; detectedX keeps its
        // x from before the drag.
        float[] p = {(float) dots.getPoints(0)[0].x, (float) dots.getPoints(0)[0].y};
        float detectedX = p[0];
        ((Matrix) field(dots, "mMatrix")).mapPoints(p);
        // A 30-pixel rightward drag in view space; the point's model x must then grow by more than
        // 1.
        drag(dots, p[0], p[1], p[0] + 30, p[1]);
        float draggedX = (float) dots.getPoints(0)[0].x;
        assertTrue(draggedX > detectedX + 1);
        adjustAndSave(a, f, 0.25);

        // Saving from TRY_ON leaves the treatment visualiser as the current tab fragment.
        assertTrue(a.curTabFragment() instanceof TreatmentVisualiser);
        // All four staging files must exist after the save.
        for (String name : new String[]{"frontSide.png", "leftSide.png", "rightSide.png", "modelDef.dat"})
            assertTrue(name, GaldermaDir.stagingModelFile(name).exists());
        assertTrue(ModelDef.isCurrentModelAvailable());
        // made is the fragment's in-memory model, read by reflection; saved is read back through
        // ModelDef.currentModel().
        ModelDef saved = ModelDef.currentModel(), made = (ModelDef) field(f, "mModelDef");
        // The dragged x comes back as the left eye's first point, so the dragged dot is the left
        // eye's.
        assertEquals(draggedX, saved.mFrontSide.facePoints.getLeftEye()[0].x, 0.01);
        // Entries 0 to 2 are in memory and 3 to 5 are saved, so sides[i] pairs with sides[i + 3]
        // for front, left and right.
        ModelDef.ModelSide[] sides = {made.mFrontSide, made.mLeftSide, made.mRightSide, saved.mFrontSide,
                saved.mLeftSide, saved.mRightSide};
        for (int i = 0; i < 3; i++)
            assertEquals(Arrays.toString(sides[i].facePoints.getAllFacePoints()),
                    Arrays.toString(sides[i + 3].facePoints.getAllFacePoints()));
        assertEquals(0.25, saved.mColorAdjustment.brightness, 0.01);
        // The saved left side is 480 pixels wide, the height of the 640x480 frames fed in.
        assertEquals(480, saved.mLeftSide.bitmap().getWidth());
    }

    /** No face, a face too small and a dark frame are each refused; RETAKE and CANCEL go back. */
    @Test
    public void retakeAndTheChecks() throws Exception {
        MainActivity a = launch();
        openRecorder(a, BottomNavMenu.AGE_ME);
        // A fresh ARGB_8888 bitmap is transparent black, used as the too-dark frame.
        Bitmap dark = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Each case pairs a bad front frame with the overlay asset the refusal must show: a
        // zero-radius oval draws no face, a 35x30 oval is small, and the blank frame is dark. The
        // left and right frames are good.
        Object[][] cases = {{face(0, 0, 0), "ga-retake-faceoff"}, {face(35, 30, 0), "ga-retake-faceoff"},
                {dark, "ga-retake-lowlight"}};
        for (Object[] c : cases) {
            capture(a, (Bitmap) c[0], face(190, 140, 0), face(190, 140, 0));
            FaceAdjustFragment f = acceptCapture(a);
            // The asset name is the assertion message, so a failure names its case.
            assertEquals(c[1].toString(), "needRetake", state(f));
            assertFalse(f.getView().findViewById(R.id.acceptBtn).isEnabled());
            Drawable shown = ((ImageView) f.getView().findViewById(R.id.faceFailOverlay)).getDrawable();
            // Both drawables are drawn into same-sized 240x320 bitmaps and compared pixel by pixel
            // with sameAs.
            assertTrue(c[1].toString(), render(shown).sameAs(render(
                    AspectRetainDrawable.decodeFile("asset://gui/facedots/" + c[1] + ".png"))));
            // RETAKE must return to the VideoRecorder with START showing; waiting for the camera
            // again is needed before the next capture can feed frames.
            click(f.getView().findViewById(R.id.retakeBtn));
            assertTrue(a.curTabFragment() instanceof VideoRecorder);
            assertEquals(View.VISIBLE, a.curTabFragment().getView().findViewById(R.id.startBtn).getVisibility());
            waitForCamera(a);
        }
        capture(a, face(190, 140, 0), face(190, 140, 0), face(190, 140, 0));
        assertEquals("front", state(acceptCapture(a)));
        // From the accepted front page, Back returns to the recorder. CANCEL there must reach the
        // AGE_ME welcome page with no model saved.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        click(a.curTabFragment().getView().findViewById(R.id.cancelBtn));
        assertTrue(a.curTabFragment() instanceof WelcomeLayoutAgeMe);
        assertFalse(ModelDef.isCurrentModelAvailable());
    }

    /** RETAKE closes the colour page (one page on the next ACCEPT); Back during the save stays back. */
    @Test
    public void colourRetakeAndLeavingTheSave() throws Exception {
        MainActivity a = launch();
        openRecorder(a, BottomNavMenu.AGE_ME);
        capture(a, face(190, 140, 0), face(190, 140, -40), face(190, 140, 40));
        FaceAdjustFragment f = acceptCapture(a);
        for (int i = 0; i < 3; i++) click(f.getView().findViewById(R.id.acceptBtn));
        // RETAKE on the colour page removes it, leaving no child fragment; the next ACCEPT must
        // add exactly one page, not stack a second.
        click(f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.retakeBtn));
        assertTrue(f.getChildFragmentManager().getFragments().isEmpty());
        click(f.getView().findViewById(R.id.acceptBtn));
        assertEquals(1, f.getChildFragmentManager().getFragments().size());

        // SAVE and then Back at once; the following waitFor only lets 8 s of real time pass so the
        // save thread can finish.
        click(f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.saveBtn));
        a.onBackPressed();
        long end = System.currentTimeMillis() + 8000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Back is honoured and the app stays on the recorder, yet the model is still written.
        assertTrue(a.curTabFragment() instanceof VideoRecorder);
        assertTrue(ModelDef.isCurrentModelAvailable());
    }

    /** With a model, UPLOAD_IMAGE asks first: CANCEL keeps all, YES lets a new capture replace it. */
    @Test
    public void startOver() throws Exception {
        MainActivity a = launch();
        // makeModel runs the whole path from AGE_ME and lands on the aging visualiser.
        makeModel(a, BottomNavMenu.AGE_ME);
        assertTrue(a.curTabFragment() instanceof AgingVisualiserFragment);
        float firstX = ModelDef.currentModel().mFrontSide.facePoints.getLeftEye()[0].x;

        // With a model present, the UPLOAD_IMAGE tab shows a confirmation dialog instead of
        // switching.
        tab(a, BottomNavMenu.UPLOAD_IMAGE);
        assertTrue(AppLauncher.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Do you want to start over with a new image?"));
        clickText("CANCEL");
        assertTrue(a.curTabFragment() instanceof AgingVisualiserFragment);
        assertTrue(ModelDef.isCurrentModelAvailable());

        tab(a, BottomNavMenu.UPLOAD_IMAGE);
        // YES drops the model and returns to the AGE_ME welcome page.
        clickText("YES");
        assertTrue(a.curTabFragment() instanceof WelcomeLayoutAgeMe);
        assertFalse(ModelDef.isCurrentModelAvailable());
        click(a.curTabFragment().getView().findViewById(R.id.welcome_add_3d_image));
        waitForCamera(a);
        // The new front oval is smaller and shifted 60 pixels right, so the new left eye x must
        // differ from firstX by more than 1.
        capture(a, face(150, 110, 60), face(190, 140, 0), face(190, 140, 0));
        adjustAndSave(a, acceptCapture(a), 0);
        assertTrue(a.curTabFragment() instanceof AgingVisualiserFragment);
        assertTrue(ModelDef.isCurrentModelAvailable());
        assertNotEquals(firstX, ModelDef.currentModel().mFrontSide.facePoints.getLeftEye()[0].x, 1);
    }

    /** Camera view paused and resumed (as VideoRecorder does) with a layout asked for as its delayed start
     *  runs, then hidden just after the preview is set up: the camera opens each time it is shown. */
    @Test
    public void cameraStartAfterLayoutAndHide() throws Exception {
        MainActivity a = launch();
        openRecorder(a, BottomNavMenu.TRY_ON);
        CameraView cv = AppLauncher.findFirst(a.curTabFragment().getView(), CameraView.class);
        // detach then start copy the recorder's pause and resume; the requestLayout posted 1 s
        // ahead lands as the view's delayed start runs.
        cv.detach();
        ShadowLooper.idleMainLooper();
        new Handler(Looper.getMainLooper()).postAtTime(cv::requestLayout, SystemClock.uptimeMillis() + 1000);
        cv.start();
        waitForCamera(a);

        cv.setVisibility(View.GONE);
        cv.setVisibility(View.VISIBLE);
        // Runs main-looper tasks one by one until the camera has just opened, capped at 100, so
        // the next hide comes right after the preview setup.
        for (int i = 0; i < 100 && camera(a) == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        cv.setVisibility(View.GONE);
        ShadowLooper.idleMainLooper();
        // Hiding the view must close the camera, so camera() returns null.
        assertNull(camera(a));
        cv.setVisibility(View.VISIBLE);
        waitForCamera(a);
    }

    /**
     * Clicks every touchable TextView in the latest dialog whose text matches exactly; a dialog
     * must be showing.
     */
    private static void clickText(String text) {
        for (View v : ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) click(v);
    }

    /**
     * Sends down, move and up to the view directly, 50 ms apart with one shared down time, in the
     * view's own coordinates and without idling the looper.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * A fixed 240x320 size makes two drawables comparable pixel for pixel.
     */
    private static Bitmap render(Drawable d) {
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 240, 320);
        d.draw(new Canvas(b));
        return b;
    }
}
