/*
 * Builds and immediately shows a modal dialog that asks whether to start over with a new image,
 * with CANCEL and YES buttons that report the choice to an OnPromptChosen delegate. All the work
 * happens in the constructor: it creates the Dialog, styles its window, assembles a vertical
 * container holding the title, the message and a horizontal button row, shows the dialog, and then
 * attaches the button listeners. The delegate is read only when a button is clicked, so calling
 * setDelegate right after the constructor still takes effect. Either button dismisses the dialog
 * whether or not a delegate is set.
 */
package com.selverel.galderma.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;

public class OverwritePhotoPrompt extends LinearLayout {

	/**
	 * Callback pair: a button press calls exactly one of these, and it runs before the dialog is
	 * dismissed.
	 */
	public interface OnPromptChosen {
		public void overwritePhotoCancel();
		public void overwritePhotoYes();
	}
	OnPromptChosen delegate;
	public void setDelegate(OnPromptChosen listener) {
		delegate = listener;
	}

	public OverwritePhotoPrompt(Context context) {
		super(context);

		final Context mContext = context;
		final int bigSize = 24;
		final int contentSize = 16;
		final int buttonTxtSize = 16;

		//Creating the dialog box
		final Dialog dialog = new Dialog(mContext);
		// The title must be removed before setContentView further down, because Android rejects
		// window features requested after the content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = dialog.getWindow();
		ColorDrawable windowBg = new ColorDrawable(Color.WHITE);
		// An alpha of 100 out of 255 makes the white window background about 40% opaque behind the
		// rounded container.
		windowBg.setAlpha(100);
		window.setBackgroundDrawable(windowBg);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Textview containing the title
		GaldermaTextView titleTV = new GaldermaTextView(mContext);
		titleTV.setText("Upload Image");
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextColor(getResources().getColor(R.color.color_highlight));
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigSize);
		// Widths are fractions of LayoutManager.screenWidth. With a 1000 px screen, the title gets
		// 600 px, the message 350 px and each button 250 px.
		titleTV.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth*.6f), ViewGroup.LayoutParams.WRAP_CONTENT));
		titleTV.setTypeface(GalFont.getGothamBold());

		//Textview containing the description
		GaldermaTextView msgTV = new GaldermaTextView(mContext);
		msgTV.setText("\nDo you want to start over with a new image?\n");
		msgTV.setGravity(Gravity.CENTER);
		msgTV.setTextColor(getResources().getColor(R.color.text_black));
		msgTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
		msgTV.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth*.35f), ViewGroup.LayoutParams.WRAP_CONTENT));

		//Button allowing the user to cancel the upload
		TextView cancelBut = new TextView(mContext);
		GalButton.styleOutline(cancelBut);
		cancelBut.setText("CANCEL");
		cancelBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxtSize);
		cancelBut.setGravity(Gravity.CENTER);
		cancelBut.setMinHeight(DeviceInfo.dpToPixels(30));

		//Allowing user to confirm the image upload
		TextView yesBut = new TextView(mContext);
		GalButton.styleOutline(yesBut);
		yesBut.setText("YES");
		yesBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxtSize);
		yesBut.setGravity(Gravity.CENTER);
		yesBut.setMinHeight(DeviceInfo.dpToPixels(30));

		//Params for the cancel and yes buttons
		final LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth*.25f), ViewGroup.LayoutParams.WRAP_CONTENT);
		// This 20 px right margin and the 20 px left margin on YES together leave 40 px between
		// the two buttons.
		cancelParams.setMargins(0,0,20,0);
		final LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth*.25f), ViewGroup.LayoutParams.WRAP_CONTENT);
		yesParams.setMargins(20,0,0,0);
		//LinearLayout holding the buttons
		final LinearLayout buttonLine = new LinearLayout(mContext);
		buttonLine.setGravity(Gravity.CENTER);
		buttonLine.addView(cancelBut,cancelParams);
		buttonLine.addView(yesBut,yesParams);

		//Container used to hold the views inside the dialog box
		LinearLayout container = new LinearLayout(mContext);
		ViewUtility.setBackground(container, getResources().getDrawable(R.drawable.rounded_corner_no_male));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		container.addView(titleTV);
		container.addView(msgTV);
		container.addView(buttonLine);
		// Padding is in raw pixels, not dp, so its visual size changes with screen density.
		container.setPadding(40,80,40,80);
		dialog.setContentView(container);

		//Display the dialog box
		dialog.show();

		//User presses cancel
		cancelBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing delegate only skips the callback; the dialog still closes.
				if (delegate != null)
					delegate.overwritePhotoCancel();
				dialog.dismiss();
			}
		});

		//User presses yes
		yesBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null)
					delegate.overwritePhotoYes();
				dialog.dismiss();
			}
		});
	}

}
