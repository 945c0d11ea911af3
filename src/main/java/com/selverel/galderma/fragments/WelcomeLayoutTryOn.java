/*
 * Creates the try-on welcome screen. newInstance stores both flags under the Params names that
 * WelcomeLayout reads, and onCreateView logs the TryOn analytics event before building the shared
 * layout.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.galderma.utils.FlurryTracker;

public class WelcomeLayoutTryOn extends WelcomeLayout {
	
	public static WelcomeLayoutTryOn newInstance(boolean isAgeMePage) {
		// Defaults isStart to false, so the title is hidden. The layout variant still follows
		// isAgeMePage.
		return newInstance(isAgeMePage, false);
	}
	public static WelcomeLayoutTryOn newInstance(boolean isAgeMePage, boolean isStart) {
		WelcomeLayoutTryOn frag = new WelcomeLayoutTryOn();
		Bundle args = new Bundle();
		args.putBoolean(Params.IsStart.name(), isStart);
		args.putBoolean(Params.IsAgeMe.name(), isAgeMePage);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		FlurryTracker.logEvent(FlurryTracker.TryOn);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}
