package com.selverel.galderma.jobs;

import static com.selverel.galderma.jobs.FaceModelSteps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.fragments.HowYourFaceAges;
import com.selverel.galderma.fragments.ProductPage;
import com.selverel.galderma.visualiser.aging.AgingVisualiserFragment;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.drag.DragBitmapView;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.widgets.BeforeAfterSliderView;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.galderma.widgets.treatmentopportunity.TreatmentOpportunityView;
import com.selverel.libs.widget.SeekBarEx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Age me, try on and save to My Gallery, on one face model made through the app (then reused). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AgeMeTryOnTest {

    static File savedModel;

    /** The app on the tab's page with a saved model: made through the app once, then copied in. */
    static MainActivity start(BottomNavMenu which) throws Exception {
        MainActivity a = launch();
        if (savedModel == null) {
            makeModel(a, which);
            savedModel = Files.createTempDirectory("model").toFile();
            for (File f : GaldermaDir.stagingModelFile("x").getParentFile().listFiles())
                Files.copy(f.toPath(), new File(savedModel, f.getName()).toPath());
            return a;
        }
        for (File f : savedModel.listFiles())
            Files.copy(f.toPath(), GaldermaDir.stagingModelFile(f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ModelDef m = ModelDef.currentModel();
        for (ModelDef.ModelSide s : new ModelDef.ModelSide[]{m.mFrontSide, m.mLeftSide, m.mRightSide})
            s.file = GaldermaDir.stagingModelFile(s.file.getName());
        m.saveAsMain();
        tab(a, which);
        return a;
    }

    @Test
    public void ageMe() throws Exception {
        MainActivity a = start(BottomNavMenu.AGE_ME);
        AgingVisualiserFragment f = (AgingVisualiserFragment) a.curTabFragment();
        DragBitmapView face = f.getView().findViewById(R.id.ageDisplay);
        SeekBarEx bar = f.getView().findViewById(R.id.ageSeekbar);
        Bitmap[] at0 = new Bitmap[3], at10 = new Bitmap[3]; // front, left, right
        at0[0] = face.getBitmap();
        drag(face, -300);
        at0[1] = face.getBitmap();
        drag(face, 600);
        at0[2] = face.getBitmap();
        assertFalse(at0[1].sameAs(at0[0]) || at0[2].sameAs(at0[0]));

        slide(face, bar, 0.5f);
        assertEquals(10, bar.getValue(), 0.1);
        at10[2] = face.getBitmap();
        drag(face, -300);
        at10[0] = face.getBitmap();
        drag(face, -300);
        at10[1] = face.getBitmap();
        for (int i = 0; i < 3; i++) assertFalse("side " + i, at10[i].sameAs(at0[i]));
        slide(face, bar, 0.5f); // again, now with the left side shown: each side ages the same
        assertTrue(face.getBitmap().sameAs(at10[1]));

        slide(face, bar, 0);
        assertTrue(face.getBitmap().sameAs(at0[1]));
        drag(face, 300);
        assertTrue(face.getBitmap().sameAs(at0[0]));

        click(f.getView().findViewById(R.id.learnAboutAgingBtn));
        assertTrue(a.curTabFragment() instanceof HowYourFaceAges);
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        click(a.curTabFragment().getView().findViewById(R.id.enhanceYourLookBtn));
        assertTrue(a.curTabFragment() instanceof TreatmentVisualiser);
    }

    /** A horizontal drag of dx pixels in small steps, as a finger does. */
    static void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Releases the slider at the fraction of its width; waits for the new picture. */
    static void slide(DragBitmapView face, View bar, float fraction) {
        Bitmap before = face.getBitmap();
        tap(bar, bar.getWidth() * fraction, bar.getHeight() / 2f);
        waitFor(() -> face.getBitmap() != before);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
