/*
 * Checks the My Gallery tab: the welcome state when empty, rows read from gallery.csv in the app's
 * files directory, and rows made by saving product-page simulations through AgeMeTryOnTest
 * helpers. Each row shows a date, a product name and two images. A tap reopens the product only in
 * the saved-pairs test, where a model exists. Calling launch() again makes the app read the rows
 * afresh.
 */
package com.selverel.galderma.jobs;

import static com.selverel.galderma.jobs.AgeMeTryOnTest.openProduct;
import static com.selverel.galderma.jobs.AgeMeTryOnTest.start;
import static com.selverel.galderma.jobs.FaceModelSteps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.Gallery;
import com.selverel.galderma.fragments.ProductPage;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.gallery.GalleryData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class GalleryTest {

    /**
     * A fresh app has no rows, so the welcome view shows and the scroll view is gone.
     */
    @Test
    public void emptyGalleryShowsWelcome() throws Exception {
        MainActivity a = launch();
        tab(a, BottomNavMenu.MY_GALLERY);
        View v = ((Gallery) a.curTabFragment()).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.gallery_welcome).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.gallery_scroll).getVisibility());
        assertTrue(AppLauncher.visibleTexts(v).contains("You have no before & after images in your gallery."));
    }

    /** A row already on disk shows when the page first opens; with no model of one's own a tap stays here; a saved copy shows too. */
    @Test
    public void rowOnDiskWithoutModel() throws Exception {
        // Writes one blank 60x80 PNG that both image columns of the row point at.
        File files = RuntimeEnvironment.getApplication().getFilesDir(), pic = new File(files, "pic.png");
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The quoted CSV row is written before launch so the gallery reads it at startup.
        Files.write(new File(files, "gallery.csv").toPath(), ("\"0\",\"0\",\"DYSPORT\",\"" + pic + "\",\"" + pic
                + "\",\"frownLines\",\"false\"\n").getBytes());
        MainActivity a = launch();
        tab(a, BottomNavMenu.MY_GALLERY);
        // The scroll's first child holds one view per row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) a.curTabFragment().getView().findViewById(R.id.gallery_scroll)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        click(rows.getChildAt(0));
        assertTrue(a.curTabFragment() instanceof Gallery);

        // Adds a copy of the row loaded at startup; after the relaunch the gallery must show both.
        GalleryDB.addEntry(new GalleryData(GalleryDB.galleryList.get(0)));
        a = launch();
        tab(a, BottomNavMenu.MY_GALLERY);
        rows = (ViewGroup) ((ViewGroup) a.curTabFragment().getView().findViewById(R.id.gallery_scroll)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
    }

    /** Two pairs saved through the product page show as rows after a new start; a tap reopens the product. */
    @Test
    public void savedPairsShowAndReopen() throws Exception {
        // one pair per start: a saved simulation marks the model as saved until it is read again
        save(openProduct((TreatmentVisualiser) start(BottomNavMenu.TRY_ON).curTabFragment(), "lipsRect", "Lips", new Object[0]));
        save(openProduct((TreatmentVisualiser) start(BottomNavMenu.TRY_ON).curTabFragment(), "philtrumRect",
                "Area Between Nose & Mouth", new Object[]{"deeper lines and wrinkles", "fairly severe"}));

        MainActivity a = launch(); // a new start reads the rows from gallery.csv
        tab(a, BottomNavMenu.MY_GALLERY);
        View v = ((Gallery) a.curTabFragment()).getView();
        assertEquals(View.GONE, v.findViewById(R.id.gallery_welcome).getVisibility());
        ViewGroup rows = (ViewGroup) ((ViewGroup) v.findViewById(R.id.gallery_scroll)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        // The row's date text is today's date as MM/dd/yyyy followed by " |".
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date()) + " |";
        // Rows appear in save order, the lips product first.
        String[] products = {"Restylane\u00AE Silk", "Perlane\u00AE"};
        for (int i = 0; i < 2; i++) {
            List<String> texts = AppLauncher.visibleTexts(rows.getChildAt(i));
            assertTrue(texts.toString(), texts.contains(today) && texts.contains(products[i]));
            // Both images of each row must hold a decoded bitmap.
            for (int id : new int[]{R.id.gallery_item_image_1, R.id.gallery_item_image_2})
                assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(i).findViewById(id)).getDrawable()).getBitmap());
        }

        // The second row reopens its product page, which reports PERLANE as the displayed name.
        click(rows.getChildAt(1));
        assertTrue(a.curTabFragment() instanceof ProductPage);
        assertEquals("PERLANE", field(a.curTabFragment(), "mProductDisplayingName"));
    }

    /**
     * The add button must be enabled first; the test then waits in real time until it turns
     * disabled, which marks the save as done.
     */
    static void save(ProductPage page) {
        View add = page.getView().findViewById(R.id.product_add_to_gallery_button);
        assertTrue(add.isEnabled());
        click(add);
        waitFor(() -> !add.isEnabled());
    }
}
