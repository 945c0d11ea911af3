/*
 * Shows the prescribing-information HTML page and routes its links to per-product actions. A URL
 * naming a product opens that product's ISI overlay when it also contains "isi", and otherwise
 * opens the product's PDF in an external viewer. On view creation, each product's PDF asset is
 * copied into the default save directory so the viewer has a file to open. Opening the ISI hides
 * the parent's bottom bar and shows the product's ISI logo in the top bar. Accepting the ISI or
 * stopping the fragment reverses both changes.
 */
package com.selverel.galderma.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.ProductsForYou.ProductList;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.PFUWebview;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.io.File;

public class PrescribingInformation extends BaseFragment
	implements ISIWebview.ISIViewDelegate, PFUWebview.PFUWebviewDelegate
{
    View mView;
	ISIWebview mISIWebview;
	WebView mText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FlurryTracker.logEvent(FlurryTracker.PrescribingInfo);

		mView = inflater.inflate(R.layout.layout_prescribing_information, container, false);

		mText = (WebView)mView.findViewById(R.id.prescribing_info_text);
		mText.getSettings().setJavaScriptEnabled(true);

		// Every link is consumed by returning true. Products are tested by substring in a fixed
		// order (silk, dysport, restylane, perlane, sculptra), so a URL that names two products
		// goes to the one tested first.
		WebViewClient client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.contains("silk"))
				{
					// Within a product, "isi" anywhere in the URL selects the safety-information
					// overlay; any other link for that product opens its PDF.
					if (url.contains("isi"))
					{
						onISIPressed(ProductList.SILK);
					}
					else
					{
						onLogoPressed(ProductList.SILK);
					}
				}
				else if (url.contains("dysport"))
				{
					if (url.contains("isi"))
					{
						onISIPressed(ProductList.DYSPORT);
					}
					else
					{
						onLogoPressed(ProductList.DYSPORT);
					}
				}
				else if (url.contains("restylane"))
				{
					if (url.contains("isi"))
					{
						onISIPressed(ProductList.RESTYLANE);
					}
					else
					{
						onLogoPressed(ProductList.RESTYLANE);
					}
				}
				else if (url.contains("perlane"))
				{
					if (url.contains("isi"))
					{
						onISIPressed(ProductList.PERLANE);
					}
					else
					{
						onLogoPressed(ProductList.PERLANE);
					}
				}
				else if (url.contains("sculptra"))
				{
					if (url.contains("isi"))
					{
						onISIPressed(ProductList.SCULPTRA);
					}
					else
					{
						onLogoPressed(ProductList.SCULPTRA);
					}
				}

				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{}
		};

		mText.setWebViewClient(client);
		
		mISIWebview = (ISIWebview)mView.findViewById(R.id.prescribing_info_isi);
		// The ISI overlay starts hidden. Because its delegate is this fragment, acceptance comes
		// back through onISIAccept.
		mISIWebview.setVisibility(View.GONE);
		mISIWebview.setDelegate(this);

		// Runs on every view creation but copies only the files that are missing.
		extractPDFAssets();

		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ViewUtils.matchParent(getView());
	}
	/**
	 * Copies every product's PDF asset to the save directory if it is not there yet
	 */
	private void extractPDFAssets()
	{
		for (ProductList p : ProductList.values())
		{
			// The file name is the enum constant name plus "IFU.pdf", for example SILKIFU.pdf.
			// onLogoPressed rebuilds the same name to find the file.
			File f = new File(FilePaths.getDefaultSaveDirectory(), p.name() + "IFU.pdf");

			if (!f.exists())
			{
				FilePaths.copyAssetToFile(p.pdfPath, f);
			}
		}
	}

	/**
	 * Receives signal that a product's ISI link has been clicked and takes proper actions
	 * - hide the bottom bar
	 * - show the product's ISI logo in the top bar
	 * - open the ISI webview
	 */
	public void onISIPressed(ProductList which)
	{
		// The bottom bar is hidden before the overlay opens; onISIAccept and onStop bring it back.
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).showISILogo(which, mISIWebview);
		mISIWebview.show(which);
	}


	/**
	 * Receives signal that a product's logo link has been clicked and opens
	 * the product's extracted PDF in an external viewer
	 */
	public void onLogoPressed(ProductList which)
	{
		// Uses the same naming scheme as extractPDFAssets, so it depends on that copy having been
		// made.
		File internalFile = new File(FilePaths.getDefaultSaveDirectory(), which.name() + "IFU.pdf");
		DialogUtils.makeToast("Press the back button to leave this page.");

		Uri path = Uri.fromFile(internalFile);

		// Hands the file to whichever activity handles application/pdf for ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		getActivity().startActivity(intent);
	}

	/**
	 * Reacts to the acceptance of the ISI page by showing the bottom bar
	 * and hiding the ISI logo in the top bar
	 */
	@Override
	public void onISIAccept(Object tag)
	{
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Resets the ISI overlay and both parent bars on stop, so the next screen does not inherit
		// ISI mode.
		mISIWebview.setVisibility(View.GONE);
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
		
		// Blanking the page here is matched by the reload in onResume.
		mText.loadUrl("about:blank");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mText.loadUrl("file:///android_asset/html/pi_text.html");
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPFUWebviewClose()
	{
	}

	@Override
	public void onOpenIntent(Intent intent)
	{
		// A null intent is ignored instead of being started.
		if (intent != null)
			getActivity().startActivity(intent);
	}

	@Override
	public void onOpenFragment(SideMenu.NavMenu which)
	{
	}
}
