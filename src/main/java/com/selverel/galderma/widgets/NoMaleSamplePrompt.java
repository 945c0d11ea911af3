/*
 * Builds and at once shows a dialog saying no male sample photos exist and offering an upload. The
 * constructor puts a close icon row, a title, a message and an upload button in a rounded vertical
 * container, then shows the dialog. The view object itself is not placed in the dialog; it holds
 * the delegate and supplies resources. Both buttons notify the delegate, if one is set, and then
 * dismiss the dialog.
 */
package com.selverel.galderma.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;

@SuppressLint("NewApi")
public class NoMaleSamplePrompt extends LinearLayout
{
	NMSPromptChosen delegate;
	/**
	 * Each method fires from its own button just before the dialog is dismissed.
	 */
	public interface NMSPromptChosen
	{
		public void upload();
		public void close();
	};
	
	/**
	 * The listeners read this field at tap time, so a delegate set after construction, while the
	 * dialog is already showing, still takes effect.
	 */
	public void setDelegate(NMSPromptChosen d)
	{
		delegate = d;
	}
	public NoMaleSamplePrompt(Context context) 
	{
		super(context);
		
		Context mContext = context;
		// Sizes in dp, applied through COMPLEX_UNIT_DIP or multiplied by the pixel size of one dp.
		int bigSize = 24;
		int iconSize = 30;
		int contentSize = 16;
		int buttonTxtSize = 16;
		
		/**
		 * Add a dialog custom view.
		 */
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		
		ColorDrawable windowBg = new ColorDrawable(Color.WHITE);
		// Alpha 0 makes the window background transparent, so only the rounded container drawable
		// shows.
		windowBg.setAlpha(0);
		window.setBackgroundDrawable(windowBg);
		// Hides the status bar while the dialog is up.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		/**
		 * 4 Views: the close_button, the Sry message, the msg,
		 * the upload_button
		 * */
		
		// the close button
		ImageView imClose = new ImageView(mContext);
		ViewUtility.setupImageButton(imClose, "asset://gui/share/close_icon.png", R.color.background_white, R.color.color_highlight_gray, R.color.color_highlight);
		imClose.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// 30 dp scaled by the pixel size of one dp, e.g. 60 px when one dp is 2 px.
		imClose.getLayoutParams().height = iconSize * DeviceInfo.dpToPixels(1); // dp
		imClose.getLayoutParams().width = iconSize * DeviceInfo.dpToPixels(1);
		// make another container for the close_button
		LinearLayout closeLine = new LinearLayout(mContext);
		closeLine.setGravity(Gravity.RIGHT);
		closeLine.addView(imClose);
		
		// Sorry textView
		GaldermaTextView sryTV = new GaldermaTextView(mContext);
		sryTV.setText("Sorry");
		sryTV.setGravity(Gravity.CENTER);
		sryTV.setTextColor(getResources().getColor(R.color.color_highlight));
		sryTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigSize);
		sryTV.setTypeface(null, Typeface.BOLD);
		// The text blocks and the button share a width of 60% of the screen width, e.g. 648 px on
		// a 1080 px screen.
		sryTV.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth *0.6f),
		                ViewGroup.LayoutParams.WRAP_CONTENT));
		
		GaldermaTextView msgTV = new GaldermaTextView(mContext);
		msgTV.setText("\nWhile this product is indicated for men, there are " +
				"no male photos available at this time.\n");
		msgTV.setGravity(Gravity.CENTER);
		msgTV.setTextColor(getResources().getColor(R.color.text_black));
		msgTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, contentSize);
		msgTV.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth *0.6f),
                ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// the upload button
		Button uploadBut = new Button(mContext);
		
		GalButton.styleOutline(uploadBut);
		uploadBut.setText("UPLOAD YOUR IMAGE FOR BEST RESULTS");
		// Set after styleOutline, so these raw pixel values replace any padding the style applied.
		uploadBut.setPadding(40, 20, 40, 20);
		uploadBut.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTxtSize);
		uploadBut.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth *0.6f),
                ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Container padding is in raw pixels, not dp.
		int paddingRight = 40;
		int paddingLeft = 40;
		int paddingTop = 40;
		int paddingBottom = 40;
		
		LinearLayout container = new LinearLayout(mContext);
		ViewUtility.setBackground(container, getResources().getDrawable(R.drawable.rounded_corner_no_male));
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(closeLine);
		container.addView(sryTV);
		container.addView(msgTV);
		container.addView(uploadBut);
		container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		dialog.setContentView(container);
		// Shown from the constructor, so creating the object is enough to display the prompt; the
		// listeners attached below still apply because clicks are delivered only after the
		// constructor returns.
		dialog.show();
		
		
		/**
		 * Set onClickListeners (or listeners) for close and upload.
		 * */
		
		imClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (delegate != null)
				{
					delegate.close();
				}
				// The delegate runs first, while the dialog is still showing.
				dialog.dismiss();
				
			}
		});
		
		uploadBut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (delegate != null)
				{
					delegate.upload();
				}
				
				dialog.dismiss();
			}
		});
	}

}
