/*
 * An overlay panel that shows a product's HTML page in a WebView under its logo, with a close
 * button. show makes the panel visible, loads the product's logo and page, and sizes the logo. The
 * close button and hide both make the panel GONE and load about:blank, but only the close button
 * notifies the delegate through onPFUWebviewClose. Link taps never navigate the WebView. When the
 * device is online, each link is mapped by substring either to an external-browser Intent passed
 * to onOpenIntent or to the doctor locator through onOpenFragment. When offline, a toast is shown
 * instead.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

public class PFUWebview extends RelativeLayout {

	public PFUWebview(Context context) {
		super(context);
		init();
	}
	
	public PFUWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PFUWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	//Members
	WebView mText;
	ImageView mClose;
	ImageView mLogo;
	public interface PFUWebviewDelegate {
		public void onPFUWebviewClose();
		public void onOpenFragment(SideMenu.NavMenu navMenu);
		public void onOpenIntent(Intent intent);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.product_webview, this);
		
		//Set padding for webview
		setPadding(LayoutManager.touGlobalXPadding, LayoutManager.touGlobalYPadding/4, LayoutManager.touGlobalXPadding, 0);
		
		//Set up webview 
		mText = (WebView)findViewById(R.id.pw_webview);
		mClose = (ImageView)findViewById(R.id.pw_close);
		mLogo = (ImageView)findViewById(R.id.pw_title);
		mText.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		mText.getSettings().setDisplayZoomControls(false);
		ViewUtility.setupButton(mClose, "asset://gui/icons/icon_close.png", R.color.background_light_gray, R.color.color_highlight_gray, R.color.background_light_gray);
		mClose.getLayoutParams().width = LayoutManager.pfuCloseWidth;
		// Using pfuCloseWidth for both width and height keeps the close button square.
		mClose.getLayoutParams().height = LayoutManager.pfuCloseWidth;
		mClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PFUWebview.this.setVisibility(View.GONE);
				// Loading about:blank clears the old page, so the next show starts from an empty
				// WebView instead of briefly showing the previous product.
				mText.loadUrl("about:blank");
				if (delegate != null)
					delegate.onPFUWebviewClose();
			}
		});
		
		ViewUtility.setBackground(this, "asset://gui/tou/background.png", false);
		
		WebViewClient webViewClient = new WebViewClient() {
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Connectivity is checked first. When offline, every link, including the in-app
	    		// doctor locator, only produces the toast.
	    		if (DeviceInfo.isInternetConnected()) {
	    			// Branch order decides the outcome: any URL containing "learn" is handled
	    			// here, even when it also contains a keyword tested further down. The more
	    			// specific "restylanesilk" is also tested before "restylaneusa".
	    			if (url.contains("learn")) {
	    				
	    				Intent browserIntent = null;
	    				if (url.contains("learn_silk")) {
	    					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.SILK.url));
	    				} else if (url.contains("learn_restylane")) {
	    					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.RESTYLANE.url));
	    				} else if (url.contains("learn_sculptra")) {
	    					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.SCULPTRA.url));
	    				} else if (url.contains("learn_dysport")) {
	    					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.DYSPORT.url));
	    				} else if (url.contains("learn_perlane")) {
	    					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.PERLANE.url));
	    				}
	    				if (delegate != null)
	    					delegate.onOpenIntent(browserIntent);
	    			} else if (url.contains("restylanesilk")) {
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.SILK.url));
	    				if (delegate != null)
	    					delegate.onOpenIntent(browserIntent);
	    			} else if (url.contains("restylaneusa")) {
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.RESTYLANE.url));
	    				if (delegate != null)
	    					delegate.onOpenIntent(browserIntent);
	    			} else if (url.contains("sculptra")) {
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProductsForYou.ProductList.SCULPTRA.url));
	    				if (delegate != null)
	    					delegate.onOpenIntent(browserIntent);
	    			} else if (url.contains("doctor")) {
	    				if (delegate != null)
	    					delegate.onOpenFragment(SideMenu.NavMenu.DOCTOR_LOCATOR);
	    			} else if (url.contains("rewards")) {
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://loyalty-program.example"));
	    				if (delegate != null)
	    					delegate.onOpenIntent(browserIntent);
	    			} else
	    				DialogUtils.makeToast("Invalid link pressed. "+url);
	    		} else
	    			DialogUtils.makeToast("Enable internet connection to access this option.");
	    		// Returning true for every URL, matched or not, keeps the WebView on the current
	    		// page.
	    		return true;
	        }
	    
	    	@Override
	    	public void onLoadResource(WebView view, String url) { 
	    		if (url.equals("http://yoururl.com")) { }
	    	}
		};
	    mText.setWebViewClient(webViewClient);
	}
	
	
	
	/**
	 * The page load is asynchronous, so the panel becomes visible before the new content has
	 * finished loading.
	 */
	public void show(ProductsForYou.ProductList p) {
		//Show this webview
		PFUWebview.this.setVisibility(View.VISIBLE);
		
		//Set logo
		ViewUtility.setBackground(mLogo, p.logoPath, true);
		//Set page
		mText.loadUrl(p.productHTMLPath);
		// One product gets a logo 2.3 times the standard description width, so 100 px becomes 230
		// px; every other product uses the standard width.
		if (p == ProductsForYou.ProductList.SCULPTRA)
			mLogo.getLayoutParams().width = (int)(2.3f*LayoutManager.pfuLogoProductDescriptionWidth);
		else
			mLogo.getLayoutParams().width = LayoutManager.pfuLogoProductDescriptionWidth;
	}
	
	//Delegate
	PFUWebviewDelegate delegate;
	public void setDelegate(PFUWebviewDelegate listener) {
		delegate = listener;
	}
	
	/**
	 * Has the same visible effect as the close button but does not call the delegate, for callers
	 * that close the panel themselves.
	 */
	public void hide() {
		PFUWebview.this.setVisibility(View.GONE);
		PFUWebview.this.mText.loadUrl("about:blank");
	}
}
