package com.selverel.galderma.widgets;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.utils.DeviceInfo;

/**
 * ISI Webview class.
 * This is the View displayed when the "Important Safety Information" button is pressed.
 * It is intended to be created in the xml layout but can be manually instantiated.
 */
public class ISIWebview extends RelativeLayout {

    /**
     * Product whose ISI is showing. It stays null until the first show(), and is passed to the
     * delegate as is.
     */
    ProductsForYou.ProductList mTag;

    RelativeLayout mTransparentContainer;
    RelativeLayout mTextContainer;
    Button mAccept;
    SmartTextView mTitle;
    ImageView mISILogo;
    WebView mText;

    boolean mIsOpening;

    private ISIViewDelegate delegate;
    /**
     * Static, so it lasts for the process. Once the Dysport ISI is closed through the button,
     * every later Dysport open shows "CLOSE" instead of "ACCEPT".
     */
    public static boolean showedDysportWarning = false;

    /**
     * Interface for callback functions of the ISIWebview.
     */
    public interface ISIViewDelegate {
        void onISIAccept(Object tag);
        void onOpenIntent(Intent intent);
    }

    public ISIWebview(Context context) {
        super(context);
        init();
    }

    public ISIWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ISIWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes buttons and sets styles via relative parameters for all subviews.
     * Adds listeners for the button and WebViewClient.
     */
    private void init () {
        // Setup the XML layout
        ((LayoutInflater)getContext().getSystemService	(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.isi_webview, this);

        // Internal WebView handling
        mText = (WebView)findViewById(R.id.isi_webview);

        // Handling the ISI Accept button
        mAccept = (Button)findViewById(R.id.isi_accept);
        mAccept.setText("CLOSE");
        GalButton.styleShadow(mAccept);
        mAccept.setTypeface(GalFont.getGothamMedium());
        mAccept.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        mAccept.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        mAccept.setTextColor(getResources().getColorStateList(R.drawable.black_button_text));
        mAccept.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close() tells the delegate.
                ISIWebview.this.close();
                // Drops the page after closing. show() loads the product's page again on every
                // open.
                mText.loadUrl("about:blank");

                if (mTag == ProductsForYou.ProductList.DYSPORT)
                    showedDysportWarning = true;
            }
        });
        
        // This title text
        mTitle = (SmartTextView)findViewById(R.id.isi_title);
        mTitle.setText("IMPORTANT SAFETY INFORMATION");
        mTitle.setTypeface(GalFont.getGothamBold());

        // Internal WebViewClient handling
        // This makes it so external links open in an external browser
        //   instead of inside the app's WebView.
        WebViewClient webViewClient = new WebViewClient() {
            // Returning true on every path keeps all link loads out of this WebView. With no
            // connection, a tap does nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (DeviceInfo.isInternetConnected()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (delegate != null)
                        delegate.onOpenIntent(browserIntent);
                }
                return true;
            }
        };

        mText.setWebViewClient(webViewClient);
        
        mTransparentContainer = (RelativeLayout)findViewById(R.id.isi_transparent_container);
        mTextContainer = (RelativeLayout)findViewById(R.id.isi_text_container);
        RelativeLayout isi_border = (RelativeLayout)findViewById(R.id.isi_webview_border);
        
        // Add a bit of boarder to the layout
        final int pad = DeviceInfo.dpToPixels(1);
        isi_border.setPadding(pad, pad, pad, pad);
        mISILogo = (ImageView)findViewById(R.id.isi_top_logo);

        mISILogo.getLayoutParams().width = LayoutManager.pfuISIWidth;


        // Start hidden until the button is pressed
        setTranslationY(LayoutManager.screenHeight);
    }

    /**
     * Defines the callback functions for the ISIWebview's delegate.
     */
    public void setDelegate (ISIViewDelegate d) {
        delegate = d;
    }
    
    /**
     * Shows the ISI view without the transparent container.
     * @param p Used for the Delegate to address which product's ISI is shown.
     */
    public void show (ProductsForYou.ProductList p) {
        show(p, false);
    }
    
    /**
     * Shows the ISI view.
     * @param p Used for the Delegate to address which product's ISI is shown.
     * @param flag Set to true if want a transparent background around the ISI view (so it looks like its on the product image)
     */
    public void show (ProductsForYou.ProductList p, boolean flag) {
        FlurryTracker.logEvent(FlurryTracker.ProductISI);
        setVisibility(VISIBLE);
        mText.loadUrl(p.isiHTMLPath);
        mTag = p;

        // Set the title.
        if (mTag == ProductsForYou.ProductList.DYSPORT) {
            mTitle.setText("Indication and Important Safety Information, including Boxed Warning");

            // If we haven't shown the warning yet.
            if (!showedDysportWarning) {
                mAccept.setText("ACCEPT");
            } else {
                mAccept.setText("CLOSE");
            }

        } else {
            mTitle.setText("Important Safety Information");
            mAccept.setText("CLOSE");
        }
        if (flag) {
            mTransparentContainer.setVisibility(VISIBLE);
            mTransparentContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            mISILogo.setImageBitmap(BitmapUtils.easyDecode(p.isiPath));

            // Make our background clear and put the "acceptance" button relatively positioned to the image.
            setBackgroundColor(getResources().getColor(R.color.background_clear));
            // Bottom padding is an eighth of the y padding here, against the full amount in the
            // opaque case. For example, 80 gives 20 on top and 10 at the bottom.
            mTextContainer.setPadding(LayoutManager.touGlobalXPadding, LayoutManager.touGlobalYPadding/4, LayoutManager.touGlobalXPadding, LayoutManager.touGlobalYPadding/8);

            // Set the color of the autocreated space.
            View filler = findViewById(R.id.isi_top_logo_filler);
            filler.setBackgroundColor(getResources().getColor(p.backgroundColorId));

        }
        else {
            mTransparentContainer.setVisibility(INVISIBLE);
            // INVISIBLE alone would still reserve the space. A height of 0 lets the text fill the
            // view.
            mTransparentContainer.getLayoutParams().height = 0;

            ((RelativeLayout.LayoutParams)mText.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams)mText.getLayoutParams()).rightMargin = 0;

            setBackgroundColor(Color.WHITE);

            mTextContainer.setPadding(LayoutManager.touGlobalXPadding, LayoutManager.touGlobalYPadding/4, LayoutManager.touGlobalXPadding, LayoutManager.touGlobalYPadding);

        }
        // The layout params above were changed in place, so a layout pass is needed for them to
        // apply.
        requestLayout();
        
        // Set before the slide starts, so a listener left by close() sees the view as opening.
        mIsOpening = true;
        animate().translationY(0);
    }
    
    /**
     * Hides the ISI view.
     */
    public void close () {
        // mTag is null here if close() runs before any show().
        if (delegate != null)
            delegate.onISIAccept(mTag);
        mIsOpening = false;
        // Slides down by its own height. The listener stays on this view's animator, so it also
        // fires when show()'s slide ends. mIsOpening keeps that end, or a close cut short by
        // show(), from hiding the view.
        animate().translationY(this.getHeight())
           .setListener(new Animator.AnimatorListener() { public void onAnimationStart(Animator animation){ } public void onAnimationRepeat(Animator animation) {} public void onAnimationEnd(Animator animation) { if ( ! mIsOpening ) ISIWebview.this.setVisibility(INVISIBLE); } public void onAnimationCancel(Animator animation) {} });
    }

}
