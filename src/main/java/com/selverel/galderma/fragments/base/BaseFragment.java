/*
 * Base fragment that adds nested back-press handling and a portrait lock. doBackPressed offers the
 * press to the usable child fragments implementing OnBackPressed, stopping at the first that
 * returns true. Otherwise it pops the manager's back stack if it is not empty. onBackPressed
 * applies this to the child manager, so a press descends through nested BaseFragments. onStart
 * requests a portrait mode suited to the API level and makes the ancestor's top bar opaque.
 */
package com.selverel.galderma.fragments.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.selverel.galderma.controller.WidgetController;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.utils.DeviceInfo;

import java.util.List;

public class BaseFragment extends Fragment implements OnBackPressed {
	
	public static boolean doBackPressed(FragmentManager fm) {
		boolean childHandled = false;
		List<Fragment> fraglist;
		
		/*
		 * Offer the back press to each visible child fragment first; if none
		 * handles it, pop this manager's back stack.
		*/
		fraglist =  fm.getFragments();
		if (fraglist != null) {
			for (Fragment frag : fraglist) {
				// Skips null list entries and fragments that are not visible, are hidden, or are
				// detached, so only on-screen children get the press.
				if (frag == null || !frag.isVisible() || frag.isHidden() || frag.isDetached()) continue;
				if (frag instanceof OnBackPressed) {
					OnBackPressed bb = (OnBackPressed) frag;
					if (bb.onBackPressed()) {
						childHandled = true;
						break;
					}
				}
			}
			if (childHandled) {
				return true;
			}
			if (fm.getBackStackEntryCount() > 0) {
				Log.d("onBackPressed", "Popping from: " + fraglist.toString());
				fm.popBackStack();
				return true;
			}
		}
		// Returns false when the list is null, or when no child handled the press and the stack is
		// empty; the caller can then handle the press itself.
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return doBackPressed(getChildFragmentManager());	
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();
		//set screen orientation
		Activity activity = getActivity();
		if(activity != null) {
			// From API 18 the user may flip between portrait directions, from API 9 the sensor
			// decides, and below that portrait is fixed.
			if(DeviceInfo.getAPILevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			} else if(DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Requires an ancestor implementing TopBarController.
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).setTopBarTransparent(false);

	}

}
