/*
 * Checks that the try-on flow with a stock model picks the right product and before/after photos
 * for each gender and facial area. chooseGender waits until the model images copied at start match
 * their asset sizes, then opens TRY_ON, continues with the model and picks a gender, returning the
 * visualiser the gender chooser holds. openProduct, borrowed from AgeMeTryOnTest, picks an area
 * and answers its questions, and assertPair compares the slider's two bitmaps with the copied
 * files. When a male model meets a product with only female photos, a prompt appears whose upload
 * button leads to the image page.
 */
package com.selverel.galderma.jobs;

import static com.selverel.galderma.jobs.AgeMeTryOnTest.openProduct;
import static com.selverel.galderma.jobs.FaceModelSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.fragments.GenderChooser;
import com.selverel.galderma.fragments.ProductPage;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.galderma.widgets.NoMaleSamplePrompt;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Same setup as the other page tests: native graphics on a 411 by 731 dp xxhdpi screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StockModelTest {

    /** Female: smile lines, "not too deep", "immediate" lead to Restylane and its bundled pair. */
    @Test
    public void femaleSmileLinesShowRestylanePhotos() throws Exception {
        MainActivity a = launch();
        TreatmentVisualiser tv = chooseGender(a, false);
        ProductPage page = openProduct(tv, "leftSmileLinesRect", "Smile Lines", new Object[]{"not too deep", "immediate improvement"});
        assertEquals("RESTYLANE", field(page, "mProductDisplayingName"));
        assertPair(page, "restylane-model-before-female", "restylane-model-after-female");
        // No dialog appears for the female model with this product.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Male: nose-mouth, "deeper", "fairly severe" lead to Perlane and the male pair. */
    @Test
    public void maleNoseMouthShowsMalePerlanePhotos() throws Exception {
        MainActivity a = launch();
        TreatmentVisualiser tv = chooseGender(a, true);
        ProductPage page = openProduct(tv, "philtrumRect", "Area Between Nose & Mouth", new Object[]{"deeper lines and wrinkles", "fairly severe"});
        assertEquals("PERLANE", field(page, "mProductDisplayingName"));
        assertPair(page, "perlane-dysport-model-before-male", "perlane-dysport-model-after-male");
        // This product has male photos, so no prompt appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Male lips lead to Silk, which has no male photos: the prompt shows; its button opens the recorder. */
    @Test
    public void maleWithFemaleOnlyProductShowsPrompt() throws Exception {
        MainActivity a = launch();
        TreatmentVisualiser tv = chooseGender(a, true);
        ProductPage page = openProduct(tv, "lipsRect", "Lips", new Object[0]);
        assertEquals("SILK", field(page, "mProductDisplayingName"));
        // Lacking male photos, the slider shows the female pair.
        assertPair(page, "silk-model-before-female", "silk-model-after-female");
        Dialog prompt = ShadowDialog.getLatestDialog();
        List<String> texts = AppLauncher.visibleTexts(prompt.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sorry"));
        // The upload button is found by its exact text; clicking it closes the prompt and opens a
        // page with the add-image control.
        clickText(prompt.getWindow().getDecorView(), "UPLOAD YOUR IMAGE FOR BEST RESULTS");
        assertFalse(prompt.isShowing());
        assertNotNull(a.curTabFragment().getView().findViewById(R.id.welcome_add_3d_image));
    }

    /** The prompt's close icon dismisses it and tells its delegate. */
    @Test
    public void promptCloseIconTellsTheDelegate() throws Exception {
        MainActivity a = launch();
        int[] closed = {0};
        new NoMaleSamplePrompt(a).setDelegate(new NoMaleSamplePrompt.NMSPromptChosen() {
            public void upload() { }
            public void close() { closed[0]++; }
        });
        // Creating the prompt shows it, so the latest dialog is this prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The first ImageView under the content view is taken as the close icon.
        click(AppLauncher.findFirst(prompt.findViewById(android.R.id.content), android.widget.ImageView.class));
        assertFalse(prompt.isShowing());
        assertEquals(1, closed[0]);
    }

    /** The activity re-created on the female try-on page: the page keeps the female model. */
    @Test
    public void recreatedTryOnKeepsTheFemaleModel() throws Exception {
        MainActivity a = launch();
        chooseGender(a, false);
        // recreate() replaces this activity; the new one is found through the lifecycle monitor as
        // the resumed activity.
        a.recreate();
        ShadowLooper.idleMainLooper();
        FragmentActivity b = (FragmentActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        TreatmentVisualiser tv = null;
        // The visualiser is looked up among the new activity's fragments, not taken from the old
        // one.
        for (Fragment f : b.getSupportFragmentManager().getFragments())
            if (f instanceof TreatmentVisualiser) tv = (TreatmentVisualiser) f;
        assertFalse(((ModelDef) field(tv, "mModelDef")).mIsMaleModel);
    }

    /** TRY_ON, "CONTINUE WITH MODEL IMAGE", then a gender; waits for the model images copied at start. */
    static TreatmentVisualiser chooseGender(MainActivity a, boolean male) throws Exception {
        File models = GaldermaDir.mainDir("models");
        // The size of each model image asset is read once and serves as the target for its copy.
        String[] names = a.getAssets().list("gui/modelimage");
        long[] sizes = new long[names.length];
        for (int i = 0; i < names.length; i++) sizes[i] = a.getAssets().open("gui/modelimage/" + names[i]).readAllBytes().length;
        waitFor(() -> {
            // A missing copy has length 0, so it counts as not ready unless its asset is empty.
            for (int i = 0; i < names.length; i++) if (new File(models, names[i]).length() != sizes[i]) return false;
            return true;
        });
        tab(a, BottomNavMenu.TRY_ON);
        click(a.curTabFragment().getView().findViewById(R.id.welcome_continue_with_model));
        GenderChooser g = (GenderChooser) a.curTabFragment();
        click(g.getView().findViewById(male ? R.id.male_container : R.id.female_container));
        // Reads the chooser's mTreatmentVisualizer, the visualiser it opened for the picked
        // gender.
        return (TreatmentVisualiser) field(g, "mTreatmentVisualizer");
    }

    static void assertPair(ProductPage page, String before, String after) throws Exception {
        // A stock model hides the add-to-gallery button and the level controls.
        for (int id : new int[]{R.id.product_add_to_gallery_button, R.id.product_level_button_container})
            assertEquals(View.GONE, page.getView().findViewById(id).getVisibility());
        Object slider = field(page, "mBeforeAfterView");
        assertTrue(same(field(slider, "before"), before));
        assertTrue(same(field(slider, "after"), after));
        // Before and after must also differ, so a slider showing one image twice fails.
        assertFalse(same(field(slider, "before"), after));
    }

    static boolean same(Object drawable, String name) throws Exception {
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        // Copies are named "ga-" plus the photo name plus ".jpg". sameAs also compares the bitmap
        // configuration, so the decoded file is converted to ARGB_8888 first; decodeStream returns
        // null for an undecodable file, so a bad copy throws here instead of returning false.
        return shown.sameAs(BitmapFactory.decodeStream(new FileInputStream(new File(GaldermaDir.mainDir("models"), "ga-" + name + ".jpg")))
                .copy(Bitmap.Config.ARGB_8888, false));
    }

    static void clickText(View root, String text) {
        // Searches depth-first; contentEquals compares characters, so styled text matches too. A
        // match ends the search only inside that view, its siblings are still searched, and so
        // every view with the text is clicked.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            click(root);
            return;
        }
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
                clickText(((android.view.ViewGroup) root).getChildAt(i), text);
    }
}
