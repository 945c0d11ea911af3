/*
 * Shows a local HTML page in a JavaScript-enabled WebView and turns its link clicks into app
 * actions. A URL containing "video" plays a bundled raw video in a borderless dialog. A URL
 * containing "doctor" asks the parent fragment controller to open the doctor locator. The page is
 * loaded in onResume and replaced with a blank page in onStop, so its content exists only while
 * the fragment is in the foreground.
 */
package com.selverel.galderma.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.AppKeys;

public class HowYourFaceAges extends BaseFragment
{
	View mView;
	WebView mHYFAText;
	SmartTextView mHYFATitle;
	ImageView mHYFAIcon;
	Button mAccept;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Logs an analytics event each time the view is built, not each time it is resumed.
		FlurryTracker.logEvent(FlurryTracker.HowYourFaceAges);

		mView = inflater.inflate(R.layout.layout_how_your_face_ages, container, false);
		
		mHYFAText = (WebView)mView.findViewById(R.id.hyfa_text);
		mHYFAText.getSettings().setJavaScriptEnabled(true);

		// Every navigation is intercepted and true is returned, so the WebView never leaves the
		// loaded page; a URL matching neither keyword does nothing.
		WebViewClient client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Matching is by substring and "video" is tested first, so a URL containing both
				// keywords plays the video.
				if (url.contains("video"))
				{
					playVideo();
				}
				else if (url.contains("doctor"))
				{
					openFragment(SideMenu.NavMenu.DOCTOR_LOCATOR);
				}

				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{}
		};

		mHYFAText.setWebViewClient(client);

		return mView;
	}
	
	/**
	 * Looks up the nearest parent implementing FragmentController through FragmentUtils and asks
	 * it to open the doctor-locator screen.
	 */
	private void openFragment(SideMenu.NavMenu which)
	{
		FragmentUtils.getParent(this, WidgetController.FragmentController.class).openFragment(SideMenu.NavMenu.DOCTOR_LOCATOR);
	}

	/**
	 * Plays video
	 */
	private void playVideo()
	{
		// The dialog has no title and a transparent window background, so only the centred video
		// area is visible.
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{}
		});
		dialog.getWindow().setGravity(Gravity.CENTER);

		try
		{
			FrameLayout videoContainer = new FrameLayout(getActivity());
			FrameLayout bigContainer = new FrameLayout(getActivity());
			// videoContainer fills bigContainer, and bigContainer becomes the whole dialog
			// content.
			bigContainer.addView(videoContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			dialog.setContentView(bigContainer);

			final VideoView videoView = new VideoView(getActivity());
			// The video is 80% of LayoutManager.screenWidth wide and centred; on a 1080-pixel-wide
			// screen that is (int)(1080 * 0.8) = 864 pixels.
			FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams((int) (LayoutManager.screenWidth * 0.8), FrameLayout.LayoutParams.MATCH_PARENT);
			rlp.gravity = Gravity.CENTER;
			videoContainer.addView(videoView, rlp);
			videoView.setId(10);

			MediaController mediaController = new MediaController(getActivity());
			videoView.setMediaController(mediaController);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
					{
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
						{
						}
					});
				}
			});

			// Places the VideoView surface above its window so the video is drawn over the
			// transparent dialog background.
			videoView.setZOrderOnTop(true);

			String path = "android.resource://" + AppKeys.getContext().getPackageName() + "/" + R.raw.aging;
			videoView.setVideoURI(Uri.parse(path));
			// The dialog closes by itself when playback reaches the end.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					dialog.dismiss();
				}
			});
			videoView.start();
		}
		catch (Exception e)
		{
			dialog.dismiss();
		}

		dialog.show();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Stretches the fragment's root view to fill its parent once it is attached.
		ViewUtils.matchParent(getView());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Replacing the page with about:blank stops its content while the fragment is not visible.
		mHYFAText.loadUrl("about:blank");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads the page on every resume, because onStop blanked it.
		mHYFAText.loadUrl("file:///android_asset/html/hyfa_text.htm");
	}
}
