/*
 * Checks that ViewUtility.setTextViewEllipsize cuts a laid-out TextView after the given number of
 * lines and ends it with three dots, once a global layout pass has run.
 */
package com.selverel.galderma.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilityTest {

    @Test
    public void ellipsizeKeepsTheGivenNumberOfLines() {
        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        tv.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText("one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen");
        // Measuring at an exact 200 px width and then laying out builds the Layout that
        // getLineCount and getLayout read below; without these steps getLayout returns null.
        tv.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, 200, tv.getMeasuredHeight());
        // The text must wrap past two lines, or there would be nothing to cut.
        assertTrue(tv.getLineCount() > 2);
        String text = tv.getText().toString();
        int end = tv.getLayout().getLineEnd(1);

        ViewUtility.setTextViewEllipsize(tv, 2);
        // Fires the global layout pass by hand, and the text is checked only after it.
        tv.getViewTreeObserver().dispatchOnGlobalLayout();
        // The last three characters of line two give way to the dots: if line two ended at index
        // 40, the text becomes its first 37 characters plus "...".
        assertEquals(text.substring(0, end - 3) + "...", tv.getText().toString());
    }
}
