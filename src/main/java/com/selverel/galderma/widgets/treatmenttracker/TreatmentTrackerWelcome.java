/*
 * Builds a welcome panel for a treatment tracker from an inflated layout, then sets its text and
 * typefaces and sizes its margins and padding as fractions of the screen size held in static
 * fields of LayoutManager. Two tappable rows pass taps to an optional delegate: one starts a new
 * entry and one shows history. Every constructor runs the same setup, so the panel is complete
 * once built. Callers then attach a delegate and switch visibility with show and hide. The screen
 * sizes are read once, at construction, so later changes to them do not resize the panel.
 */
package com.selverel.galderma.widgets.treatmenttracker;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;

public class TreatmentTrackerWelcome extends LinearLayout {

	/**
	 * Callbacks for the two rows; each fires once per tap on its container.
	 */
	public interface TreatmentTrackerWelcomeDelegate {
		void onNewEntry();

		void onShowHistory();
	}

	Context mContext;
	TextView mWelcome;
	ImageView mNewEntryButton;
	TextView mNewEntryTitle;
	LinearLayout mNewEntryContainer;
	ImageView mHistoryButton;
	TextView mHistoryTitle;
	LinearLayout mHistoryContainer;
	TextView mDisclaimer;
	/**
	 * May stay null, in which case taps on both rows do nothing.
	 */
	TreatmentTrackerWelcomeDelegate delegate;

	public TreatmentTrackerWelcome(Context context) {
		super(context);
		init(context);
	}

	public TreatmentTrackerWelcome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TreatmentTrackerWelcome(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(final Context context) {
		mContext = context;
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children of this panel, which is
		// why the findViewById calls below can locate them.
		inflater.inflate(R.layout.layout_treament_tracker_welcome, this);

		mWelcome = (TextView) findViewById(R.id.tracker_intro);
		mWelcome.setText(getResources().getString(R.string.treatment_tracker_intro));
		// The side padding is one-eighth of the screen width, so a 1080-pixel-wide screen gives
		// 135 px on each side.
		mWelcome.setPadding(LayoutManager.screenWidth / 8, 0, LayoutManager.screenWidth / 8, 0);
		mWelcome.setTypeface(GalFont.getGothamBook());
		mWelcome.setTextColor(getResources().getColor(R.color.background_gray));
		// COMPLEX_UNIT_PX applies the shared size as raw pixels, with no sp scaling.
		mWelcome.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treamentTrackerTextSize);

		mNewEntryButton = (ImageView) findViewById(R.id.tracker_new_entry_button);
		ViewUtility.setupButton(mNewEntryButton,
								"asset://gui/treatmenttracker/icon_entry_grey.png",
								R.color.bottom_bar_gray, R.color.color_highlight, 0);
		mNewEntryTitle = (TextView) findViewById(R.id.tracker_new_entry_title);
		mNewEntryTitle.setTypeface(GalFont.getGothamBook());
		mNewEntryTitle.setText("CREATE A NEW TRACKER ENTRY");
		mNewEntryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								   LayoutManager.treamentTrackerTextSize);

		mNewEntryContainer = (LinearLayout) findViewById(R.id.tracker_new_entry_container);
		// The cast assumes the container sits directly in a LinearLayout. The params object is
		// edited in place, and because this runs before the first layout pass, the new margins are
		// used when the panel is first laid out.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNewEntryContainer
				.getLayoutParams();
		// On a 1080x1920 screen this gives 270 px side margins and 48 px top and bottom margins,
		// so the row spans the middle half of the width.
		params.setMargins(LayoutManager.screenWidth / 4, LayoutManager.screenHeight / 40,
						  LayoutManager.screenWidth / 4, LayoutManager.screenHeight / 40);
		// The whole container is the tap target, not just the icon, so tapping the title also
		// counts.
		mNewEntryContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onNewEntry();
				}
			}
		});

		mHistoryButton = (ImageView) findViewById(R.id.tracker_history);
		ViewUtility.setupButton(mHistoryButton,
								"asset://gui/treatmenttracker/icon_history_grey.png",
								R.color.bottom_bar_gray, R.color.color_highlight, 0);
		mHistoryButton.setPadding(0, LayoutManager.screenHeight / 20, 0,
								  LayoutManager.screenHeight / 20);
		mHistoryTitle = (TextView) findViewById(R.id.tracker_history_title);
		mHistoryTitle.setTypeface(GalFont.getGothamBook());
		mHistoryTitle.setText("VIEW YOUR TRACKER HISTORY");
		mHistoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								  LayoutManager.treamentTrackerTextSize);

		mHistoryContainer = (LinearLayout) findViewById(R.id.tracker_history_container);
		params = (LinearLayout.LayoutParams) mHistoryContainer.getLayoutParams();
		// The vertical margin is 1/80 of the height, half of the new-entry row's 1/40; on a
		// 1920-pixel screen that is 24 px.
		params.setMargins(LayoutManager.screenWidth / 4, LayoutManager.screenHeight / 80,
						  LayoutManager.screenWidth / 4, LayoutManager.screenHeight / 80);
		mHistoryContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onShowHistory();
				}
			}
		});

		View filler = findViewById(R.id.tracker_filler);
		ViewUtility.setBackground(filler, "asset://gui/calendar/divider.png", true);
		filler.setPadding(LayoutManager.screenWidth / 5, 0, LayoutManager.screenWidth / 5, 0);

		mDisclaimer = (TextView) findViewById(R.id.tracker_history_subtitle);
		// Html.fromHtml renders the markup held in the string resource. This single-argument form
		// is the deprecated one the suppression on init refers to.
		mDisclaimer.setText(Html.fromHtml(getResources().getString(
				R.string.treatment_tracker_disclaimer)));
		mDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								LayoutManager.treamentTrackerTextSize * 0.7f);
		mDisclaimer.setTypeface(GalFont.getGothamBook());
		mDisclaimer.setTextColor(getResources().getColor(R.color.background_gray_faint));
		mDisclaimer.setPadding(LayoutManager.screenWidth / 20, LayoutManager.screenHeight / 80,
							   LayoutManager.screenWidth / 20, LayoutManager.screenHeight / 80);

	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE also frees the panel's space in the parent layout, unlike INVISIBLE.
		this.setVisibility(View.GONE);
	}

	public void setDelegate(TreatmentTrackerWelcomeDelegate delegate) {
		this.delegate = delegate;
	}
}
