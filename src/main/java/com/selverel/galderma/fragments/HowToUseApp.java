/*
 * Shows the bundled how-to-use HTML page in a `WebView` with JavaScript enabled. The page is
 * loaded on every resume and replaced with `about:blank` on every stop, so each return starts from
 * a fresh load.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selverel.galderma.R;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.libs.utils.ViewUtils;

public class HowToUseApp
    extends BaseFragment
{
    WebView mHowToUseAppText;

    View mView;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    )
    {
        FlurryTracker.logEvent(FlurryTracker.HowToUseThisApp);

        mView = inflater.inflate(R.layout.layout_how_to_use_app, container, false);

        mHowToUseAppText = (WebView)mView.findViewById(R.id.how_to_use_text);
        // JavaScript is turned on before any page is loaded.
        mHowToUseAppText.getSettings().setJavaScriptEnabled(true);

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loading here rather than in `onCreateView` reloads the page from the asset each time the
        // screen resumes.
        mHowToUseAppText.loadUrl("file:///android_asset/html/howtouseapp.htm");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Swapping in a blank page on stop clears the help page until the next resume.
        mHowToUseAppText.loadUrl("about:blank");
    }

    @Override
    public void onStart() {
        super.onStart();

        ViewUtils.matchParent(getView());
    }
}
