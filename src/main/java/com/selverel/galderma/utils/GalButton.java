/*
 * Applies shared button styles. styleShadow builds a state list from three asset images: gray when
 * disabled, blue when pressed, and white otherwise. After layout it pads the view by fractions of
 * its size. styleOutline and styleOutlineWithDisable set the same outline background, text color
 * list and medium typeface. stylePlain does nothing.
 */
package com.selverel.galderma.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.selverel.galderma.R;

public class GalButton {
	
	private static final String BASE_PATH = "asset://gui/buttons/button_";
	private static final String TAG = GalButton.class.getName();
	
	public static void styleShadow(final View v) {
		StateListDrawable dr = new StateListDrawable();
		Drawable drDisabled = ViewUtility.getDrawableFromAsset(v.getContext(), BASE_PATH + "cancelsave_gray_centered.png");
		if(drDisabled != null) {
			// StateListDrawable picks the first matching state, so the disabled state comes first
			// and the empty set, which matches anything, is added last as the default. An image
			// that fails to load is simply left out.
			dr.addState(new int[]{-android.R.attr.state_enabled}, drDisabled);
		}
		Drawable drP = ViewUtility.getDrawableFromAsset(v.getContext(), BASE_PATH + "cancelsave_blue_centered.png");
		if(drP != null) {
			dr.addState(new int[]{android.R.attr.state_pressed}, drP);
		}
		
		Drawable drDf = ViewUtility.getDrawableFromAsset(v.getContext(), BASE_PATH + "cancelsave_white_centered.png");
		if(drDf != null) {
			dr.addState(new int[]{}, drDf);
		}
		ViewUtility.setBackground(v, dr);

		ViewTreeObserver vto = v.getViewTreeObserver();
		// The listener is never removed, so padding is recomputed after every layout pass. For
		// width 200 and height 100, left and right become 34, top 9 and bottom 22, because the
		// casts truncate.
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout () {
				int viewWidth = v.getWidth();
				int viewHeight = v.getHeight();


				v.setPadding((int)(viewWidth* .17045455f ), (int)(viewHeight* .094936706f ),
						     (int)(viewWidth* .17045455f ), (int)(viewHeight* .221519f ));

			}
		});
		
	}
	
	public static void styleOutline(TextView b) {
		b.setBackground(b.getContext().getResources().getDrawable(R.drawable.white_button_blue_outline));
		b.setTextColor(b.getContext().getResources().getColorStateList(R.drawable.gray_button_text));
		b.setTypeface(GalFont.getGothamMedium());
	}

	public static void styleOutlineWithDisable(Button b) {
		b.setBackground(b.getContext().getResources().getDrawable(R.drawable.white_button_blue_outline));
		b.setTextColor(b.getContext().getResources().getColorStateList(R.drawable.gray_button_text));
		b.setTypeface(GalFont.getGothamMedium());
	}
	
	public static void stylePlain(Button b) {
	}
	
}
