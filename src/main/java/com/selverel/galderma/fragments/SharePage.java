/*
 * Presents a share screen with one button per ShareOption plus a close button, and routes each
 * button tap to a different sharing path. onCreateView builds the view, creates an ImageSharer
 * with this fragment as its delegate, and links each ShareOption constant to its button through
 * the enum's layout id and the view tag. handleShareChoice reads the option back from the tapped
 * view's tag, then asks a parent fragment to share, fires an email or SMS intent, or sends text to
 * the Twitter app, showing a toast when the device cannot. The ImageSharer reads its bitmap back
 * through getShareBitmap.
 */
package com.selverel.galderma.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.widgets.ShareImageButton;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.social.ImageSharer;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.DialogUtils;

import java.util.ArrayList;

public class SharePage  extends BaseFragment implements ImageSharer.Delegate {

	/**
	 * Constant order matters: onCreateView indexes mShare by ordinal, so constant i drives the
	 * i-th button, and the padding check compares ordinals of SMS and FACEBOOK.
	 */
	public enum ShareOption {
		EMAIL       ("VIA EMAIL", "asset://gui/share/email_icon.png", R.id.share_option_1),
		SMS         ("VIA SMS", "asset://gui/share/SMS_icon.png", R.id.share_option_2),
		FACEBOOK    ("VIA FACEBOOK", "asset://gui/share/facebook_icon.png", R.id.share_option_3),
		TWITTER     ("VIA TWITTER", "asset://gui/share/twitter_icon.png", R.id.share_option_4);

		/**
		 * Label text, icon asset and the id of this option's ShareImageButton in layout_share.
		 */
		String text;
		String assetPath;
		int layoutId;

		ShareOption(String text, String assetPath, int layoutId) {
			this.text = text;
			this.assetPath = assetPath;
			this.layoutId = layoutId;
		}
	}

	View mView;

	/**
	 * Decoded once in onCreateView and handed to the ImageSharer whenever it asks through
	 * getShareBitmap.
	 */
	Bitmap mShareBitmap;

	TextView mTitle;
	ImageView mClose;
	ShareImageButton[] mShare;

	ImageSharer mSharer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FlurryTracker.logEvent(FlurryTracker.Share);

		// 1. inflate the view, set background
		mView = inflater.inflate(R.layout.layout_share,
				container,
				false);

		ViewUtility.setBackground(mView, "asset://gui/share/background.png", false);

		// The fragment passes itself as ImageSharer.Delegate, so the sharer calls back into
		// getShareBitmap and getShareBitmaps.
		mSharer = new ImageSharer(getString(R.string.app_name), getActivity(), this);

		// 2. position the views
		{
			LinearLayout shareContainer = (LinearLayout) mView.findViewById(R.id.share_container);
			// Padding scales with screen size; e.g. on a 1080x1920 screen left is 154px, right
			// 135px, bottom 240px and top 0.
			shareContainer.setPadding(
					LayoutManager.screenWidth / 7, // l
					0, // t
					LayoutManager.screenWidth / 8, // r
					LayoutManager.screenHeight/8); // b

			// close button
			{
				mClose = (ImageView) mView.findViewById(R.id.share_close);

				ViewUtility.setupImageButton(
						mClose,
						"asset://gui/share/close_icon.png",
						R.color.background_white,
						R.color.color_highlight_gray,
						R.color.color_highlight);

				// A square with a side of one eighth of the screen width, 135px on a 1080px-wide
				// screen.
				mClose.getLayoutParams().width  = LayoutManager.screenWidth/8;
				mClose.getLayoutParams().height = LayoutManager.screenWidth/8;

				mClose.setOnClickListener(new View.OnClickListener() {	@Override public void onClick(View v) {	getActivity().onBackPressed();	}	});
			}

			// title view
			{
				mTitle = (TextView) mView.findViewById(R.id.share_title);
				mTitle.setText("Share the AgeLess App");
				mTitle.setTypeface(GalFont.getGothamBook());
				// Size is in raw pixels, 1.6 times the shared share-page font size.
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 1.6f );
			}


			mShare = new ShareImageButton[ShareOption.values().length];

			// Screen density, used to turn the dp paddings below into pixels.
			float d = mView.getContext().getResources().getDisplayMetrics().density;

			for (int i=0; i < mShare.length; i++) {
				mShare[i] = (ShareImageButton) mView.findViewById(ShareOption.values()[i].layoutId);

				mShare[i].setImageAndText(
						ShareOption.values()[i].assetPath,
						ShareOption.values()[i].text);

				// SMS and Facebook buttons get 14dp top padding instead of 10dp; at density 2.0
				// that is 28px versus 20px, with 10px at the bottom either way, and the int cast
				// drops fractional pixels.
				if (i == ShareOption.SMS.ordinal() || i == ShareOption.FACEBOOK.ordinal())
					mShare[i].setPadding(0, (int) (14*d) , 0, (int) (5*d));
				else
					mShare[i].setPadding(0, (int) (10*d) , 0, (int) (5*d));

				// The tag is the only link between a button and its option; handleShareChoice
				// casts it back, so any view passed there must carry a ShareOption tag.
				mShare[i].setTag(ShareOption.values()[i]);

				mShare[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleShareChoice(v);
					}
				});
			}

			ViewUtility.setBackground(mView.findViewById(R.id.share_filler_1),"asset://gui/share/divider.png", false);
			ViewUtility.setBackground(mView.findViewById(R.id.share_filler_2),"asset://gui/share/divider.png", false);
			ViewUtility.setBackground(mView.findViewById(R.id.share_filler_3),"asset://gui/share/divider.png", false);

			mShareBitmap = BitmapUtils.easyDecode("asset://gui/share/divider.png");
		}

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		ViewUtils.matchParent(getView());

		// The parent lookup is used without a null check, so a parent implementing
		// TopBarController must exist when the fragment starts.
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).showISILogo(null, null);
	}


	public void handleShareChoice(View v){

		// Throws ClassCastException if the view's tag is not a ShareOption.
		ShareOption which = (ShareOption) v.getTag();

		// Logs the constant name, e.g. "EMAIL", before dispatching.
		FlurryTracker.logShareEvent(which.name());

		switch (which) {
			case FACEBOOK:
				// Facebook sharing is left entirely to the parent implementing FacebookShare,
				// again used without a null check.
				FragmentUtils.getParent(this, WidgetController.FacebookShare.class)
				             .share();
				break;

			case EMAIL:
				try {
					ShareUtils.shareEmail(getActivity(),
							"Checkout out AGELESS, by Lumaderm!",
							getResources().getString(R.string.emailShareText));
				} catch (ActivityNotFoundException e){
					DialogUtils.makeToast("Your device does not support Email sharing.");
				}
				break;

			case TWITTER:
				String shareText = getResources().getString(R.string.twitterShareText);
				// When shareWithApplication returns false the text was not handed to the Twitter
				// package, and the user gets a toast instead.
				if ( ! ShareUtils.shareWithApplication( getActivity(), "com.twitter.android", null, shareText )) {
					DialogUtils.makeToast( "This option requires the Twitter app.");
				}
				break;

			case SMS:
				try {
					String smsBody = getResources().getString(R.string.smsShareText);
					// A VIEW intent typed as the SMS directory carries the body in the "sms_body"
					// extra; with no matching activity, startActivity throws
					// ActivityNotFoundException, caught below.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("sms_body", smsBody);
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
				} catch (ActivityNotFoundException e){
					DialogUtils.makeToast("Your device does not support SMS sharing.");
				}
				break;

			default:
				break;
		}
	}

	@Override
	public Bitmap getShareBitmap(ImageSharer caller) {
		return mShareBitmap;
	}

	@Override
	public ArrayList<Bitmap> getShareBitmaps(ImageSharer caller) {
		// No list of bitmaps is supplied; only getShareBitmap returns an image.
		return null;
	}
}
