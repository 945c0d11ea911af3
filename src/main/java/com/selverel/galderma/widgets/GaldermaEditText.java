package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;

/**
 * An EditText in the app's style: every constructor applies the app font, gray text and the shared
 * page font size, as GaldermaTextView does.
 */
public class GaldermaEditText extends EditText {
  public GaldermaEditText(Context context) {
    super(context);
    init();
  }

  public GaldermaEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GaldermaEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setTypeface(GalFont.getGothamBook());
    setTextColor(getContext().getResources().getColor(R.drawable.gray_button_text));
    // Sized in raw pixels, so the user's font scale setting does not change it.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
  }
}
