/*
 * Inflates the top_bar layout into itself and sizes its container, navigation and share buttons,
 * logo and ISI image from LayoutManager values. The navigation and share buttons pass their clicks
 * to a TopBarDelegate, which does the real work. showISILogo swaps the share button for a
 * product's ISI image, grays the bar and shows a highlighter in the product's color, and a null
 * product routes to hideISILogo, which restores the plain white bar. The remaining public methods
 * only toggle visibility, enabled state or transparency.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.ProductsForYou;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.common.MemoryManager;

public class TopBar extends RelativeLayout {
    private static final String TAG = TopBar.class.getSimpleName();
    SlideFromEdgeSlidingPane mSlidingPane;
    ImageView mLogo;
    ImageView mISILogo;
    ImageView mShareMenu;
    ImageView mNavMenu;
    View mHighlighter;
    /**
     * May be null, in which case the navigation and share clicks are ignored.
     */
    TopBarDelegate delegate;

    public TopBar(Context context) {
        super(context);
        init(context);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The same delegate receives both the navigation and share button clicks.
     */
    public void setSlidingPaneDelegate(TopBarDelegate del) {
        delegate = del;
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before the setup calls below, because each of them looks its views up by id in
        // this inflated layout.
        inflater.inflate(R.layout.top_bar, this);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(ALIGN_PARENT_TOP);
        setLayoutParams(rlp);
        setBackgroundColor(getResources().getColor(R.color.background_white));

        RelativeLayout container = (RelativeLayout) findViewById(R.id.top_bar_container);

        RelativeLayout.LayoutParams containerRlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutManager.mainTopBarMenuHeight);
        container.setLayoutParams(containerRlp);
        container.setBackgroundColor(getResources().getColor(R.color.background_clear));

        setupNavMenu(context);
        setupShareMenu(context);
        setupLogo();
        // Also looks up mHighlighter, which showISILogo and hideISILogo both use.
        setupISILogo();
    }


    private void setupShareMenu(Context context) {
        mShareMenu = (ImageView) findViewById(R.id.top_bar_share_button);

        ViewUtility.setupImageButton(mShareMenu, "asset://gui/icons/Share_Icon.png", R.color.color_dim,
                R.color.color_dim, R.color.color_dim);

        // Writing the width straight into the existing params takes effect because it runs during
        // construction, before the first layout pass.
        mShareMenu.getLayoutParams().width = LayoutManager.mainTopButtonWidth;
        mShareMenu.setPadding(LayoutManager.mainTopButtonPadding, LayoutManager.mainTopButtonPadding,
                LayoutManager.mainTopButtonPadding, LayoutManager.mainTopButtonPadding);

        mShareMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.showShareMenu();
                }
            }
        });
    }

    private void setupNavMenu(Context context) {
        mNavMenu = (ImageView) findViewById(R.id.top_bar_menu_button);

        ViewUtility.setupImageButton(mNavMenu, "asset://gui/icons/Nav_Icon.png", R.color.color_dim,
                R.color.color_dim, R.color.color_dim);

        mNavMenu.getLayoutParams().width = LayoutManager.mainTopButtonWidth;
        mNavMenu.setPadding(LayoutManager.mainTopButtonPadding, LayoutManager.mainTopButtonPadding,
                LayoutManager.mainTopButtonPadding, LayoutManager.mainTopButtonPadding);

        mNavMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches write back the state the button already has, so the click leaves
                // the icon as it was; it changes only through outside calls to setNavIconSelected.
                if (mNavMenu.isSelected()) {
                    setNavIconSelected(true);
                } else {
                    setNavIconSelected(false);
                }
                if (delegate != null) {
                    delegate.toggleSlidingPane();
                }
            }
        });
    }

    private void setupLogo() {
        mLogo = (ImageView) findViewById(R.id.top_bar_logo);
        ViewUtility.setBackground(mLogo, "asset://gui/icons/Galderma_Logo.png", true);
        // Logo height is 60% of the bar height, for example 100 gives 60, with its width wrapping
        // the content and the logo centered.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(LayoutManager.mainTopBarMenuHeight * .6));
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLogo.setLayoutParams(rlp);
    }

    private void setupISILogo() {
        mISILogo = (ImageView) findViewById(R.id.top_bar_isi_logo);
        mISILogo.getLayoutParams().height = LayoutManager.mainTopBarMenuHeight;
        // The width keeps a 1.31 ratio to the height, so a 100-pixel bar gives 131.
        mISILogo.getLayoutParams().width = (int) (LayoutManager.mainTopBarMenuHeight * 1.31f);
        mISILogo.setPadding(0, 0, 0, 0);
        // INVISIBLE rather than GONE, so the image keeps its place in the layout while hidden.
        mISILogo.setVisibility(INVISIBLE);

        mHighlighter = findViewById(R.id.top_bar_highlighter);
    }

    public void showISILogo(final ProductsForYou.ProductList p, final ISIWebview wv) {
        if (p == null) {
            hideISILogo();
            return;
        }
        //add the isi top panel overlay
        mISILogo.setImageBitmap(BitmapUtils.easyDecode(p.isiPath, Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForMediumIcon()));
        mISILogo.setVisibility(VISIBLE);
        mShareMenu.setVisibility(INVISIBLE);
        setBackgroundColor(getResources().getColor(R.color.top_bar_gray));

        mHighlighter.setVisibility(VISIBLE);
        mHighlighter.setBackgroundColor(getResources().getColor(p.backgroundColorId));

        // The listener is replaced on each call; with a null webview a tap on the image does
        // nothing.
        mISILogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wv != null) {
                    wv.close();
                }
            }
        });
    }

    /**
     * Reverses showISILogo, but the image's bitmap and click listener stay on the hidden view.
     */
    private void hideISILogo() {
        mISILogo.setVisibility(INVISIBLE);
        mShareMenu.setVisibility(VISIBLE);
        setBackgroundColor(getResources().getColor(R.color.background_white));
        // GONE, unlike the INVISIBLE image, so the highlighter stops taking any space.
        mHighlighter.setVisibility(GONE);
    }

    public void setNavIconSelected(boolean isSelected) {
        mNavMenu.setSelected(isSelected);
    }

    public void showShare() {
        mShareMenu.setVisibility(VISIBLE);
    }

    public void hideShare() {
        mShareMenu.setVisibility(INVISIBLE);
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    /**
     * Disabled views do not fire their click listeners, so the delegate gets no calls until
     * enableButtons.
     */
    public void disableButtons() {
        mNavMenu.setEnabled(false);
        mShareMenu.setEnabled(false);
    }

    public void enableButtons() {
        mNavMenu.setEnabled(true);
        mShareMenu.setEnabled(true);
    }

    public void setTransparent(boolean trans) {
        if(trans){
            // An alpha of 80 out of 255 makes the white about 31% opaque; the false branch uses
            // Color.WHITE rather than the background_white resource used elsewhere.
            setBackgroundColor(Color.argb(80, 255,255, 255));
        } else {
            setBackgroundColor(Color.WHITE);
        }
    }

    public interface TopBarDelegate{
        public void toggleSlidingPane();
        public void showShareMenu();
    }
}
