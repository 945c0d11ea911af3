/*
 * Hosts three stacked web views (an intro, a product page and an ISI overlay) and switches among
 * them through delegate callbacks, keeping the parent's top and bottom bars in step. newInstance
 * can carry a starting product. onCreateView reads it, and onStart opens that product's page as if
 * its logo had been pressed. Showing an ISI hides the bottom bar and puts the product's ISI logo
 * in the top bar. Accepting it restores the bottom bar, for the product if its page is still
 * visible. ProductList holds the per-product colours, asset paths, pages, PDF, web address and
 * display name that the widgets use.
 */
package com.selverel.galderma.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.PFUIntroWebview;
import com.selverel.galderma.widgets.PFUProduct;
import com.selverel.galderma.widgets.PFUWebview;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.SmartTextView;

public class ProductsForYou extends BaseFragment
	implements PFUProduct.Delegate, ISIWebview.ISIViewDelegate, PFUWebview.PFUWebviewDelegate
{
	View mView;
	SmartTextView mPFUTitle;
	SmartTextView mPFUIntro;
	ImageView mPFUIcon;
	PFUIntroWebview mIntroWebview;
	PFUWebview mPFUWebview;
	ISIWebview mISIWebview;
	/**
	 * The product to open on the first start; it is cleared in onStop.
	 */
	ProductList mInitializeProduct;
	
	/**
	 * Stores the product by its enum name under the Params key. A null product is stored as a null
	 * string, so the fragment opens on the intro.
	 */
	public static ProductsForYou newInstance(ProductList which)
	{
		ProductsForYou fragment = new ProductsForYou();
		
		Bundle bundle = new Bundle();
		
		if (which != null)
			bundle.putString(Params.whichProduct.name(), which.name());
		else
			bundle.putString(Params.whichProduct.name(), null);
		
		fragment.setArguments(bundle);
		
		return fragment;
	}

	/**
	 * Key names for the arguments bundle.
	 */
	protected enum Params { whichProduct }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FlurryTracker.logEvent(FlurryTracker.ProductsForYou);

		mView = inflater.inflate(R.layout.layout_products_for_you, container, false);

		//Bundle functionality
		Bundle args = getArguments();
		
		// Without arguments, mInitializeProduct keeps its current value, which is null on a new
		// instance.
		if (args != null)
		{
			String s = args.getString(Params.whichProduct.name());
			
			if(s == null)
			{
				mInitializeProduct = null;
			}
			else
			{
				// valueOf throws IllegalArgumentException for a name that is not a ProductList
				// constant.
				mInitializeProduct = ProductList.valueOf(s);
			}
		}
		
		//WEBVIEWS
		mIntroWebview = (PFUIntroWebview)mView.findViewById(R.id.product_info_intro_webview);
		// The intro starts visible and the product page and ISI start hidden. All three report
		// back to this fragment.
		mIntroWebview.setVisibility(View.VISIBLE);
		mIntroWebview.setDelegate(this);

		mPFUWebview = (PFUWebview)mView.findViewById(R.id.product_info_page_webview);
		mPFUWebview.setVisibility(View.GONE);
		mPFUWebview.setDelegate(this);

		mISIWebview = (ISIWebview)mView.findViewById(R.id.product_info_isi_webview);
		mISIWebview.setVisibility(View.GONE);
		mISIWebview.setDelegate(this);

		return mView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
        
		ViewUtils.matchParent(getView());

		// Opens the starting product only when the ISI overlay is not already showing. Because
		// onStop clears mInitializeProduct, this happens at most once per argument.
		if(mInitializeProduct != null && mISIWebview.getVisibility() != View.VISIBLE)
		{
			onLogoPressed(mInitializeProduct);
		}
		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Clearing the starting product means a later restart shows whatever state remains instead
		// of reopening the product.
		mInitializeProduct = null;
		
		mISIWebview.setVisibility(View.GONE);
		// The product page and ISI are both closed, and the bars below are reset, so a return
		// starts from the intro.
		mPFUWebview.hide();
		
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
	}

	/**
	 * Receives signal that the product ISI top bar icon has been clicked and takes proper actions
	 * - open the ISI webview for the product
	 * - hide the bottom bar
	 * - show the product's ISI logo in the top bar
	 */
	@Override
	public void onISIPressed(Object tag)
	{
		// The tag must be a ProductList; any other type throws ClassCastException.
		ProductList p = (ProductList)tag;
		
		if (mISIWebview != null)
		{
			// The null check guards against calls made before onCreateView has assigned the
			// overlay.
			mISIWebview.show(p);
			
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
			FragmentUtils.getParent(this, WidgetController.TopBarController.class).showISILogo(p, mISIWebview);
		}
	}


	/**
	 * Receives signal that the product logo top bar icon has been clicked and takes proper actions
	 * - open the product webview
	 * - show the Dysport ISI if its warning has not been shown yet, otherwise show the product's bottom bar
	 */
	@Override
	public void onLogoPressed(Object tag)
	{
		ProductList p = (ProductList)tag;
		// The product page is shown before the ISI branch, so the ISI, when it opens, sits over
		// the product page.
		mPFUWebview.show(p);
		
		// While the static flag ISIWebview.showedDysportWarning is false, pressing DYSPORT opens
		// its ISI at once. Every other product, or DYSPORT after the flag is set, gets its own
		// bottom bar.
		if (p == ProductList.DYSPORT && !ISIWebview.showedDysportWarning)
		{
			onISIPressed(p);
		}
		else
		{
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(p);
		}
	}

	/**
	 * Reacts to the acceptance of the ISI page by showing the bottom bar
	 * (for the product if its page is shown) and hiding the ISI logo in the top bar
	 */
	@Override
	public void onISIAccept(Object tag)
	{
		// isShown is true only if the product page and all its ancestors are visible. If the page
		// is hidden, null is passed, as when the page is closed.
		if(mPFUWebview.isShown())
		{
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar((ProductList)tag);
		}
		else
		{			
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(null);			
		}
		
		FragmentUtils.getParent(this, WidgetController.TopBarController.class).hideISILogo();
	}
	
	@Override
	public void onPFUWebviewClose()
	{
		// Once the product page closes, the bottom bar returns without a product.
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(null);
	}
	
	@Override
	public void onOpenIntent(Intent intent)
	{
		// A null intent is ignored.
		if(intent != null)
			getActivity().startActivity(intent);
	}

	//Lists products
	public enum ProductList
	{
		/**
		 * Each row gives the background colour, the translucent background colour, the logo image,
		 * the ISI icon, the treatment page, the ISI page, the arrow image, the PDF asset, a web
		 * address and a display name.
		 */
		SILK(	R.color.restylane_silk,		R.color.transparent_restylane_silk,		"asset://gui/productsforyou/logo_silk.png",					"asset://gui/productsforyou/icon_isi_silk.png",			"file:///android_asset/html/silk_treatment.htm",		"file:///android_asset/html/silk_isi.htm",			"asset://gui/pfu/silk_arrow.png",			"asset://pdf/IFUs/Restylane_Silk_IFU.pdf", 				"http://www.filler-info.example/products/silk.aspx", 		"Restylane\u00AE Silk"),
		RESTYLANE(	R.color.restylane,			R.color.transparent_restylane,  		"asset://gui/productsforyou/logo_restylane.png",				"asset://gui/productsforyou/icon_isi_restylane.png",		"file:///android_asset/html/restylane_treatment.htm",		"file:///android_asset/html/restylane_isi.htm",		"asset://gui/pfu/restylane_arrow.png",		"asset://pdf/IFUs/Restylane_IFU.pdf", 					"http://www.filler-info.example/products/classic.aspx", "Restylane\u00AE"),
		PERLANE(	R.color.perlane,			R.color.transparent_perlane,			"asset://gui/productsforyou/logo_perlane.png",					"asset://gui/productsforyou/icon_isi_perlane.png",		"file:///android_asset/html/perlane_treatment.htm",		"file:///android_asset/html/perlane_isi.htm",		"asset://gui/pfu/perlane_arrow.png",		"asset://pdf/IFUs/Perlane_IFU.pdf", 						"http://www.filler-info.example/products/deep.aspx", "Perlane\u00AE"),
		SCULPTRA(	R.color.sculp,				R.color.transparent_sculp,				"asset://gui/productsforyou/logo_sculptra.png",					"asset://gui/productsforyou/icon_isi_sculptra.png",		"file:///android_asset/html/sculptra_treatment.htm",		"file:///android_asset/html/sculptra_isi.htm",		"asset://gui/pfu/sculptra_arrow.png",		"asset://pdf/IFUs/Sculptra_Aesthetic_IFU.pdf", 			"http://www.volume-info.example/consumer/about.aspx", "Sculptra\u00AE Aesthetic (injectable poly-L-lactic acid)"),
		DYSPORT(	R.color.dy,					R.color.transparent_dy,					"asset://gui/productsforyou/logo_dysport.png",					"asset://gui/productsforyou/icon_isi_dysport.png",		"file:///android_asset/html/dysport_treatment.htm",		"file:///android_asset/html/dysport_isi.htm",		"asset://gui/pfu/dysport_arrow.png",		"asset://pdf/IFUs/Dysport_IFU.pdf", 						"http://www.toxin-info.example/", "Dysport\u00AE (abobotulinumtoxinA) 300 units for injection");

		public final int backgroundColorId, transparentBackgroundColorId;
		public final String logoPath, productHTMLPath, isiPath, isiHTMLPath, arrowPath, pdfPath, url, logoName;
		
		/**
		 * The constructor takes isiPath before productHTMLPath, the reverse of the field
		 * declaration, so each row's fourth value is the ISI icon and its fifth is the treatment
		 * page.
		 */
		private ProductList(int backgroundColorId, int transparentBackgroundColorId, String logoPath, String isiPath, String productHTMLPath, String isiHTMLPath, String arrowPath, String pdfPath, String url, String logoName)
		{
			this.backgroundColorId = backgroundColorId;
			this.transparentBackgroundColorId = transparentBackgroundColorId;
			this.logoPath = logoPath;
			this.productHTMLPath = productHTMLPath;
			this.isiPath = isiPath;
			this.isiHTMLPath = isiHTMLPath;
			this.arrowPath = arrowPath;
			this.pdfPath = pdfPath;
			this.url = url;
			this.logoName = logoName;
		}
	}
	
	@Override
	public void onOpenFragment(SideMenu.NavMenu which)
	{
		// Forwards the requested menu entry unchanged to the parent fragment controller.
		FragmentUtils.getParent(this, WidgetController.FragmentController.class).openFragment(which);
	}
}
