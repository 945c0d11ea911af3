/*
 * Drives the running app under Robolectric through aging a face, trying on treatments for several
 * face areas, and saving a simulation to the gallery. start() puts the app on a tab with a face
 * model. The first call builds the model through the statically imported recording steps and
 * copies the staging files into a temporary folder. Later calls copy them back and re-point the
 * current ModelDef at them. The tests act only through synthetic touches (drag, slide, tap) that
 * idle the main looper afterwards, and read private state through field() and superField(). They
 * compare pictures with Bitmap.sameAs, which compares pixels.
 */
package com.selverel.galderma.jobs;

import static com.selverel.galderma.jobs.FaceModelSteps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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
import com.selverel.galderma.widgets.ProductPageView;
import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.treatmentopportunity.TreatmentOpportunityView;
import com.selverel.libs.widget.SeekBarEx;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Age me, try on and save to My Gallery, on one face model made through the app (then reused). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AgeMeTryOnTest {

    /**
     * Null until the first start() has built a model; it is static, so later starts in the same
     * loaded class reuse it.
     */
    static File savedModel;

    /** The app on the tab's page with a saved model: made through the app once, then copied in. */
    static MainActivity start(BottomNavMenu which) throws Exception {
        MainActivity a = launch();
        // The first run returns straight after saving, without calling tab() as the copy path
        // does.
        if (savedModel == null) {
            openRecorder(a, which);
            capture(a, lined(0), lined(-40), lined(40));
            adjustAndSave(a, acceptCapture(a), 0.25);
            savedModel = Files.createTempDirectory("model").toFile();
            // stagingModelFile("x") is used only to find the staging folder; every file in it is
            // copied. The temporary folder is new, so no copy can clash with an existing file.
            for (File f : GaldermaDir.stagingModelFile("x").getParentFile().listFiles())
                Files.copy(f.toPath(), new File(savedModel, f.getName()).toPath());
            return a;
        }
        // REPLACE_EXISTING is needed because staging files may already exist; without it
        // Files.copy throws FileAlreadyExistsException.
        for (File f : savedModel.listFiles())
            Files.copy(f.toPath(), GaldermaDir.stagingModelFile(f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ModelDef m = ModelDef.currentModel();
        // Each side's file is re-pointed to the staging copy with the same name before
        // saveAsMain(), so the saved model refers to the files just copied in.
        for (ModelDef.ModelSide s : new ModelDef.ModelSide[]{m.mFrontSide, m.mLeftSide, m.mRightSide})
            s.file = GaldermaDir.stagingModelFile(s.file.getName());
        m.saveAsMain();
        tab(a, which);
        return a;
    }

    /** A face frame with darker skin-toned lines across the oval, for the effects to act on. */
    static Bitmap lined(float offset) {
        Bitmap b = face(190, 140, offset);
        Canvas c = new Canvas(b);
        Path oval = new Path();
        // The clip oval is 380 by 280 pixels, centred at (320 + offset, 240). offset shifts it
        // sideways for the -40 and 40 frames.
        oval.addOval(new RectF(130 + offset, 100, 510 + offset, 380), Path.Direction.CW);
        c.clipPath(oval);
        Paint p = new Paint();
        p.setColor(Color.rgb(150, 100, 80));
        p.setStrokeWidth(3);
        // The 45° lines start every 14 pixels from x = -480 to 626, and each ends 480 to the right
        // and 480 down. The band therefore covers the oval for every offset used, and the clip
        // keeps the strokes inside it.
        for (int i = -480; i < 640; i += 14) c.drawLine(i, 0, i + 480, 480, p);
        return b;
    }

    @Test
    public void ageMe() throws Exception {
        MainActivity a = start(BottomNavMenu.AGE_ME);
        AgingVisualiserFragment f = (AgingVisualiserFragment) a.curTabFragment();
        DragBitmapView face = f.getView().findViewById(R.id.ageDisplay);
        SeekBarEx bar = f.getView().findViewById(R.id.ageSeekbar);
        Bitmap[] at0 = new Bitmap[3], at10 = new Bitmap[3]; // front, left, right
        at0[0] = face.getBitmap();
        // Dragging -300 from the front gives the picture stored as left; the following +600 gives
        // the one stored as right.
        drag(face, -300);
        at0[1] = face.getBitmap();
        drag(face, 600);
        at0[2] = face.getBitmap();
        assertFalse(at0[1].sameAs(at0[0]) || at0[2].sameAs(at0[0]));

        // A release at half the bar's width must give the value 10. The right side is still shown,
        // so its aged picture is taken first.
        slide(face, bar, 0.5f);
        assertEquals(10, bar.getValue(), 0.1);
        at10[2] = face.getBitmap();
        // Two drags of -300 go from right to front and then to left, filling at10 in that order.
        drag(face, -300);
        at10[0] = face.getBitmap();
        drag(face, -300);
        at10[1] = face.getBitmap();
        for (int i = 0; i < 3; i++) assertFalse("side " + i, at10[i].sameAs(at0[i]));
        slide(face, bar, 0.5f); // again, now with the left side shown: each side ages the same
        assertTrue(face.getBitmap().sameAs(at10[1]));

        // Going back to 0 must restore exactly the unaged left and front pixels.
        slide(face, bar, 0);
        assertTrue(face.getBitmap().sameAs(at0[1]));
        drag(face, 300);
        assertTrue(face.getBitmap().sameAs(at0[0]));

        click(f.getView().findViewById(R.id.learnAboutAgingBtn));
        assertTrue(a.curTabFragment() instanceof HowYourFaceAges);
        a.onBackPressed();
        // The back step is idled so the aging fragment is current again before its button is
        // looked up.
        ShadowLooper.idleMainLooper();
        click(a.curTabFragment().getView().findViewById(R.id.enhanceYourLookBtn));
        assertTrue(a.curTabFragment() instanceof TreatmentVisualiser);
    }

    /** Each area leads through the answers to the product the tree names; the level changes the after picture. */
    @Test
    public void tryOn() throws Exception {
        MainActivity a = start(BottomNavMenu.TRY_ON);
        TreatmentVisualiser tv = (TreatmentVisualiser) a.curTabFragment();
        // Each case holds: the face-part method whose rectangle is tapped, the area name shown
        // after "Improve: ", the expected mProductDisplayingName, a product text that must be
        // visible, then the answers to click in order.
        Object[][] cases = {{"frownLinesRect", "Frown Lines", "DYSPORT", "Dysport"},
                {"lipsRect", "Lips", "SILK", "Restylane Silk"},
                {"philtrumRect", "Area Between Nose & Mouth", "PERLANE", "Perlane", "deeper lines and wrinkles", "fairly severe"},
                {"leftSmileLinesRect", "Smile Lines", "SCULPTRA", "Sculptra Aesthetic", "fairly severe", "gradual, natural\nimprovement"},
                {"rightSmileLinesRect", "Smile Lines", "RESTYLANE", "Restylane", "not too deep", "immediate improvement"}};
        ProductPage page = null;
        for (Object[] c : cases) {
            // From the second case on, Back returns from the previous product page to the
            // visualiser before the next area is tapped.
            if (page != null) {
                a.onBackPressed();
                ShadowLooper.idleMainLooper();
            }
            // Cases with only four entries get an empty answer array, so no question is answered.
            page = openProduct(tv, (String) c[0], (String) c[1], Arrays.copyOfRange(c, 4, c.length));
            assertEquals(c[2], field(page, "mProductDisplayingName"));
            assertTrue(AppLauncher.visibleTexts(page.getView()).contains(c[3]));
        }
        BeforeAfterSliderView slider = page.getView().findViewById(R.id.product_before_after);
        Bitmap before = picture(slider, "before"), level1 = picture(slider, "after");
        assertFalse(level1.sameAs(before));
        // Clicking the third level background must give an after picture unlike both level 1 and
        // the before picture.
        click(((View[]) field(AppLauncher.findFirst(page.getView(), ProductPageView.class), "mLevelBackgrounds"))[2]);
        assertFalse(picture(slider, "after").sameAs(level1) || picture(slider, "after").sameAs(before));
        // Dragging the face changes the before picture, and the after picture must follow it
        // rather than equal it.
        drag(page.getView().findViewById(R.id.product_drag_bitmap_view), -300);
        assertFalse(picture(slider, "before").sameAs(before) || picture(slider, "after").sameAs(picture(slider, "before")));
    }

    /** Add to gallery writes both pictures and a CSV row; the saved simulation is not offered again, also in landscape. */
    @Test
    public void saveToGallery() throws Exception {
        MainActivity a = start(BottomNavMenu.TRY_ON);
        ProductPage page = openProduct((TreatmentVisualiser) a.curTabFragment(), "lipsRect", "Lips", new Object[0]);
        View add = page.getView().findViewById(R.id.product_add_to_gallery_button);
        // The background object is kept so that assertNotSame can check that the click replaced
        // it.
        Object shown = add.getBackground();
        // The key is read before the click, so the files and the CSV row of the new entry can be
        // found by it.
        int key = GalleryDB.getNextKey();
        click(add);
        // The button is disabled once the save is done.
        waitFor(() -> !add.isEnabled());
        assertNotSame(shown, add.getBackground());
        Bitmap before = picture(page.getView().findViewById(R.id.product_before_after), "before");
        Bitmap after = picture(page.getView().findViewById(R.id.product_before_after), "after");
        File b = GalleryDB.getBeforeImageFile(key), f = GalleryDB.getAfterImageFile(key);
        assertTrue(BitmapFactory.decodeStream(new FileInputStream(b)).sameAs(before));
        assertTrue(BitmapFactory.decodeStream(new FileInputStream(f)).sameAs(after));
        List<String> rows = Files.readAllLines(new File(a.getFilesDir(), "gallery.csv").toPath());
        assertEquals(1, rows.size());
        // Quotes are stripped and the row split on commas. Columns: 0 key, 1 time in milliseconds,
        // 2 product, 3 and 4 file paths, 5 area, 6 false. The time is checked on its own, within
        // 60 seconds of now.
        String[] row = rows.get(0).replace("\"", "").split(",");
        assertEquals(Arrays.asList(String.valueOf(key), "SILK", b.getPath(), f.getPath(), "lips", "false"),
                Arrays.asList(row[0], row[2], row[3], row[4], row[5], row[6]));
        assertEquals(System.currentTimeMillis(), Long.parseLong(row[1]), 60000);

        // The qualifier change is passed straight to the page's onConfigurationChanged. Its
        // landscape views must then show the saved pictures, with the add-to-gallery control
        // disabled.
        RuntimeEnvironment.setQualifiers("+land");
        page.onConfigurationChanged(a.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        DragBitmapView landBefore = page.getView().findViewById(R.id.land_product_page_before);
        DragBitmapView landAfter = page.getView().findViewById(R.id.land_product_page_after);
        assertTrue(landBefore.getBitmap().sameAs(before) && landAfter.getBitmap().sameAs(after));
        assertFalse(page.getView().findViewById(R.id.product_page_add_to_gallery).isEnabled());
    }

    static Bitmap picture(View slider, String which) throws Exception {
        // Reads the slider's private "before" or "after" field, searching superclasses too, and
        // expects it to hold a BitmapDrawable.
        return ((BitmapDrawable) superField(slider, which)).getBitmap();
    }

    static ProductPage openProduct(TreatmentVisualiser tv, String area, String prompt, Object[] answers) throws Exception {
        Object parts = field(tv, "mFaceParts");
        View circles = tv.getView().findViewById(R.id.faceCircles);
        // The area's method is called by name on the private face-parts object. Its centre is then
        // mapped through the circles view's private matrix to find the point to tap.
        Rect r = (Rect) parts.getClass().getMethod(area).invoke(parts);
        float[] p = {r.exactCenterX(), r.exactCenterY()};
        ((Matrix) superField(circles, "matrix")).mapPoints(p);
        tap(circles, p[0], p[1]);
        assertTrue(AppLauncher.visibleTexts(tv.getView()).contains("Improve: " + prompt));
        click(tv.getView().findViewById(R.id.bottomSectionConfirmButton));
        // For each answer, the first TreatmentOpportunityView is searched again, because each
        // click can change the question. An answer matching neither button is skipped without a
        // click.
        for (Object answer : answers) {
            TreatmentOpportunityView q = AppLauncher.findFirst(tv.getView(), TreatmentOpportunityView.class);
            for (int id : new int[]{R.id.to_buttonA, R.id.to_buttonB}) {
                android.widget.TextView b = q.findViewById(id);
                if (b.getText().toString().equals(answer)) { click(b); break; }
            }
        }
        return (ProductPage) field(tv, "mProductPage");
    }

    static Object superField(Object o, String name) throws Exception {
        // The search stops at the first class that declares the field, starting from the object's
        // own class. Reaching a class with no superclass rethrows NoSuchFieldException. The loop
        // has no end condition and is left only by return or throw.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
    }

    /** A horizontal drag of dx pixels in small steps, as a finger does. */
    static void drag(View v, float dx) {
        // Example: dx = -300 on a view 600 wide presses at x = 300, moves to 270, 240 and so on
        // down to 0 in ten 20 ms steps, and lifts at 0 after 300 ms. The y value stays at the
        // centre throughout.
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
        // The wait compares references, so it ends once the view holds a different Bitmap object.
        Bitmap before = face.getBitmap();
        tap(bar, bar.getWidth() * fraction, bar.getHeight() / 2f);
        waitFor(() -> face.getBitmap() != before);
    }

    static void tap(View v, float x, float y) {
        // Press and release come 50 ms apart at one point. The looper is then idled so the tap's
        // effects have run before the caller continues.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
