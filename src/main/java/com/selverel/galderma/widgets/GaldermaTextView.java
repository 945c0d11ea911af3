/*
 * Applies a fixed text style in every constructor: the Gotham Book typeface, a colour from
 * gray_button_text and a pixel size of LayoutManager.sharePageFontSize. Because init runs after
 * the superclass constructor, these replace any typeface, colour and size set in XML attributes.
 * GaldermaChooser later replaces the colour with the same resource used as a colour state list.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;

public class GaldermaTextView extends TextView {
  public GaldermaTextView(Context context) {
    super(context);
    init();
  }

  public GaldermaTextView(Context context, AttributeSet attrs) {
    super(context,attrs);
    init();
  }
  public GaldermaTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle); 
    init();
  }
  
  private void init() {
    setTypeface(GalFont.getGothamBook());
    setTextColor(getContext().getResources().getColor(R.drawable.gray_button_text));
    setTextSize(TypedValue.COMPLEX_UNIT_PX ,LayoutManager.sharePageFontSize);
  }
}
