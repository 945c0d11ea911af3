/*
 * Builds a vertical white menu with one tappable row per NavMenu constant, in declaration order,
 * each row holding a bottom divider, an icon and a label placed to the icon's right. A click on a
 * row hands that row to the SideMenuSelection delegate, and the row's tag carries its NavMenu
 * constant so the receiver can tell which item was chosen. The row array is indexed by ordinal,
 * which is what lets updateHighlighted map an enum name straight to its row. updateHighlighted
 * moves the selected state from the previously highlighted row to the new one, while
 * resetHighlighted clears it on every row.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.widget.SmartTextView;

public class SideMenu extends LinearLayout {
    public static final String TAG = SideMenu.class.getSimpleName();
    int mMenuLeftPadding, mItemSmallPadding;
    /**
     * One row per NavMenu constant, at the index equal to that constant's ordinal;
     * updateHighlighted depends on this pairing.
     */
    RelativeLayout[] mButtonContainers;
    /**
     * Remembered so the next updateHighlighted can deselect it; resetHighlighted leaves this
     * reference in place.
     */
    RelativeLayout mLastButtonContainer;
    /**
     * May be null, in which case row clicks do nothing.
     */
    SideMenuSelection delegate;

    public SideMenu(Context context) {
        super(context);
        mMenuLeftPadding = 10;
        mItemSmallPadding = 10;
        init(context);
    }

    public SideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMenuLeftPadding = 10;
        mItemSmallPadding = 10;
        init(context);
    }

    public SideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMenuLeftPadding = 10;
        mItemSmallPadding = 10;
        init(context);
    }

    /**
     * The click listeners read the field at click time, so a delegate set after construction still
     * receives every click.
     */
    public void setDelegate(SideMenuSelection del) {
        delegate = del;
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        // the button container is the container that wraps each of the buttons (incl. icon & text)
        // it has its own background, so it toggles underneath
        mButtonContainers = new RelativeLayout[NavMenu.values().length];
        // values() is in declaration order, so index i is also the ordinal of the constant used
        // for this row.
        for (int i = 0; i < NavMenu.values().length; i++) {
            final RelativeLayout buttonContainer = new RelativeLayout(context);

            // put the buttons in the array for highlighting later
            mButtonContainers[i] = buttonContainer;
            // The delegate only receives the View, so getTag() on it is how the chosen NavMenu
            // constant is recovered.
            buttonContainer.setTag(NavMenu.values()[i]);

            // set button selection actions
            ViewUtility.setBackground(buttonContainer, R.color.background_white, R.color.color_highlight, R.color.color_highlight);

            // button actions are handled using this class's delegate
            buttonContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onSideMenuItemSelected(buttonContainer);
                    }
                }
            });

            // make the text
            final SmartTextView text = new SmartTextView(context);

            // Duplicating the parent's state lets the label follow the row's pressed and selected
            // state for its colors, and making it non-focusable and non-clickable leaves the touch
            // to the container.
            text.setDuplicateParentStateEnabled(true);
            text.setFocusable(false);
            text.setClickable(false);

            text.setText(NavMenu.values()[i].labelId);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // set text colors for selected, disabled and normal state
            ViewUtility.setTextColors(text, getResources().getColor(R.color.topbar_text), getResources().getColor(R.color.text_white), getResources().getColor(R.color.text_white));
            text.setTypeface(GalFont.getGothamBook());

            // and their icons - which offset the text
            ImageView icon = new ImageView(context);
            // A positive id that the label's RIGHT_OF rule can reference; the first row's icon
            // gets 10 and the tenth row's gets 19.
            icon.setId(i+10);
            ViewUtility.setupImageButton(icon, NavMenu.values()[i].imageAssetPath, R.color.background_white, R.color.background_white, R.color.background_white);

            icon.setDuplicateParentStateEnabled(true);

            // The label fills the rest of the row to the right of the icon, pushed a further
            // navMenuXPadding from it.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            rlp.setMargins(LayoutManager.navMenuXPadding, 0, 0, 0);

            // The icon slot is 1.3 times navMenuIconWidth, for example 40 becomes 52 after the int
            // cast, and spans the row height less the top and bottom margins.
            RelativeLayout.LayoutParams iconRlp = new RelativeLayout.LayoutParams((int)(LayoutManager.navMenuIconWidth*1.3f),LayoutParams.MATCH_PARENT );
            iconRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconRlp.setMargins(LayoutManager.navMenuXPadding, LayoutManager.navMenuIconYPadding, 0, LayoutManager.navMenuIconYPadding);


            // Row height is likewise navMenuHeight scaled by 1.3 and truncated.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(LayoutManager.navMenuHeight*1.3f));

            View sep = new View(context);
            ViewUtility.setBackground(sep, "asset://gui/divider_dim_brighter.png", false);

            // A 3-pixel divider pinned to the bottom of each row.
            RelativeLayout.LayoutParams sepRlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3);
            sepRlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Added first, so the icon and label added afterwards draw over it.
            buttonContainer.addView(sep, sepRlp); //add separator

            buttonContainer.addView(icon, iconRlp);
            buttonContainer.addView(text, rlp);

            addView(buttonContainer, llp);
        }
    }

    /**
     * The name must match a constant exactly, as in "PRODUCTS"; an unknown name returns leaving
     * the current highlight untouched, while a null name makes valueOf throw NullPointerException,
     * which is not caught here.
     */
    public void updateHighlighted(String selected){
        NavMenu navMenuItem;
        try {
            navMenuItem = NavMenu.valueOf(selected);
        } catch (IllegalArgumentException e) {
            return;
        }

        if (mLastButtonContainer != null) {
            mLastButtonContainer.setSelected(false);
        }

        // The ordinal works as the array index because init built the rows in values() order.
        mLastButtonContainer = mButtonContainers[navMenuItem.ordinal()];
        mLastButtonContainer.setSelected(true);
    }

    public void resetHighlighted() {
        // mLastButtonContainer still points at the old row afterwards, so the next
        // updateHighlighted just deselects it again.
        for (RelativeLayout l : mButtonContainers) if (l != null) l.setSelected(false);
    }

    public interface SideMenuSelection{
        public void onSideMenuItemSelected(final View view);
    }

    /**
     * The declaration order sets both the row order on screen and the ordinal used to index the
     * rows.
     */
    public enum NavMenu {
        AGES(R.string.nav_how_your_face_ages, "asset://gui/main_nav/icons_grey/icon_face_grey.png"),
        PRODUCTS(R.string.nav_producs_for_you, "asset://gui/main_nav/icons_grey/icon_products_grey.png"),
        TREATMENT_TRACKER(R.string.nav_treatment_tracker, "asset://gui/main_nav/icons_grey/icon_treatment_grey.png"),
        TREATMENT_REMINDERS(R.string.nav_treament_reminds, "asset://gui/main_nav/icons_grey/icon_reminder_grey.png"),
        DISCOUNTS(R.string.nav_discounts, "asset://gui/main_nav/icons_grey/icon_discount_grey.png"),
        DOCTOR_LOCATOR(R.string.nav_locator, "asset://gui/main_nav/icons_grey/icon_drlocator_grey.png"),
        TUTORIAL(R.string.nav_tutorial, "asset://gui/main_nav/icons_grey/icon_howto_grey.png"),
        PRESCRIBING_INFO(R.string.nav_prescribing_info, "asset://gui/main_nav/icons_grey/icon_pi_grey.png"),
        TOU(R.string.nav_tou, "asset://gui/main_nav/icons_grey/icon_terms_grey.png"),
        PRIVACY(R.string.nav_privacy, "asset://gui/main_nav/icons_grey/icon_privacypolicy_grey.png");

        public final int labelId;
        public final String imageAssetPath;
        /**
         * Equal to the ordinal, for example 0 for AGES and 9 for PRIVACY.
         */
        public final int tagId;

        NavMenu(int textId, String iconPath) {
            this.labelId = textId;
            this.imageAssetPath = iconPath;
            this.tagId = this.ordinal();
        }
    }
}
