/*
 * A WebView that loads a bundled products HTML page and turns link taps into delegate calls
 * instead of navigating. Each tapped URL is matched by substring against product keywords. On a
 * match it calls onISIPressed with the matching ProductList constant when the URL also contains
 * "isi", and onLogoPressed otherwise. It reuses PFUProduct.Delegate, so one listener can serve
 * both widgets, but here the tag argument is a ProductList value rather than a view tag.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selverel.galderma.fragments.ProductsForYou.ProductList;

public class PFUIntroWebview extends WebView {

	public PFUIntroWebview(Context context) {
		super(context);
		init();
	}

	public PFUIntroWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PFUIntroWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		loadUrl("file:///android_asset/html/products_for_you.htm");
		getSettings().setJavaScriptEnabled(true);
		setOverScrollMode(OVER_SCROLL_NEVER);
		
		WebViewClient client = new WebViewClient() {
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Keywords are tested in order and the first hit wins. For example, a URL
	    		// containing both the first and the third keyword is reported under the first
	    		// product, so reordering these branches changes how such URLs map.
	    		if (delegate != null) {
	    			if (url.contains("silk")) {
	    				if (url.contains("isi"))
	    					delegate.onISIPressed(ProductList.SILK);
	    				else
	    					delegate.onLogoPressed(ProductList.SILK);
	    			} else if (url.contains("dysport")) {
	    				if (url.contains("isi"))
	    					delegate.onISIPressed(ProductList.DYSPORT);
	    				else
	    					delegate.onLogoPressed(ProductList.DYSPORT);
	    			} else if (url.contains("restylane")) {
	    				if (url.contains("isi"))
	    					delegate.onISIPressed(ProductList.RESTYLANE);
	    				else
	    					delegate.onLogoPressed(ProductList.RESTYLANE);
	    			} else if (url.contains("perlane")) {
	    				if (url.contains("isi"))
	    					delegate.onISIPressed(ProductList.PERLANE);
	    				else
	    					delegate.onLogoPressed(ProductList.PERLANE);
	    			} else if (url.contains("sculptra")) {
	    				if (url.contains("isi"))
	    					delegate.onISIPressed(ProductList.SCULPTRA);
	    				else
	    					delegate.onLogoPressed(ProductList.SCULPTRA);
	    			}
	    		}
	    		// Returning true for every URL stops the WebView from navigating anywhere,
	    		// including when no delegate is set or no keyword matches.
	    		return true;
	        }
	    
	    	@Override
	    	public void onLoadResource(WebView view, String url) { }
		};
	    setWebViewClient(client);
	}
	
	//Delegate
	PFUProduct.Delegate delegate;
	public void setDelegate(PFUProduct.Delegate listener) {
		delegate = listener;
	}
}
