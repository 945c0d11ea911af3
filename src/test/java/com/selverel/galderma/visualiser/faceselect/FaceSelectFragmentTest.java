/*
 * Checks that FaceSelectFragment, hosted in a plain FragmentActivity, still has a click listener
 * on its straight-face view after the activity is re-created.
 */
package com.selverel.galderma.visualiser.faceselect;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.selverel.galderma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FaceSelectFragmentTest {

    /** With the three selectors added, the activity is re-created and the faces still take a tap. */
    @Test
    public void survivesARecreatedActivity() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new FaceSelectFragment()).commitNow();
        // Runs work posted to the main looper, so the fragment finishes setting up its views
        // before recreation.
        ShadowLooper.idleMainLooper();

        // Rebuilds the activity; the fragment is restored from saved state rather than added
        // again.
        c.recreate();
        // Runs the work the restored fragment posted, before the listener is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(c.get().findViewById(R.id.straightFace).hasOnClickListeners());
    }
}
