/*
 * Presents the questionnaire one step at a time as a full-screen panel. Init inflates the layout,
 * then styles and sizes the controls from LayoutManager screen metrics. The answer buttons call
 * show with the constant named by the current node's goesToA or goesToB. show dispatches on the
 * kind of constant. Area entries forward to their first question, questions fill the titles and
 * buttons, and products notify the delegate and hide the view. mCurrentNode must be set by a show
 * call before any button is pressed, since every click handler reads it.
 */
package com.selverel.galderma.widgets.treatmentopportunity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;

public class TreatmentOpportunityView extends RelativeLayout {
    private static final String TAG = TreatmentOpportunityView.class.getName();

    Button mButtonA;
    TextView mButtonB;

    Button mBack;

    TextView mTitle1, mTitle2, mSubTitle;

    /**
     * mCurrentNode is the constant last passed to show. mLastNode is the one before it, so Back
     * can undo only one step at a time.
     */
    TreatmentOpportunityTree.DecisionTree mCurrentNode, mLastNode;
    String mTargetArea;
    TreatmentOpportunityTree mTree;

    public TreatmentOpportunityView(Context context) {
        super(context);
        init();
    }

    public TreatmentOpportunityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreatmentOpportunityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation into this view must come first, because the findViewById calls below only find ids
     * once the layout is attached.
     */
    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.layout_treatment_opportunity, this);

        // button A
        mButtonA = findViewById(R.id.to_buttonA);
        mButtonA.setTypeface(GalFont.getGothamMedium());
        GalButton.styleOutline(mButtonA);
        mButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only question constants are displayed with buttons, and both their targets are
                // non-null.
                show(TreatmentOpportunityTree.DecisionTree.valueOf(mCurrentNode.goesToA));
            }
        });
        // Starting width of half the screen; show later resets it per question.
        mButtonA.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.5f);
        // This size is overwritten further down by treatmentOpportunityFontSize, because the later
        // setTextSize call wins.
        mButtonA.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 0.9f);

        // button B
        mButtonB = findViewById(R.id.to_buttonB);
        mButtonB.setTypeface(GalFont.getGothamMedium());
        GalButton.styleOutline(mButtonB);
        mButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(TreatmentOpportunityTree.DecisionTree.valueOf(mCurrentNode.goesToB));
            }
        });
        mButtonB.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.5f);
        mButtonB.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 0.9f);

        // titles
        mTitle1 = findViewById(R.id.to_title1);
        mTitle1.setTypeface(GalFont.getGothamBook());

        mTitle2 = findViewById(R.id.to_title2);
        mTitle2.setTypeface(GalFont.getGothamMedium());

        mSubTitle = findViewById(R.id.to_subtitle);
        mSubTitle.setTypeface(GalFont.getGothamBook());

        View title = findViewById(R.id.to_title);
        // The title block takes a quarter of the screen height, for example 400 px on a 1600 px
        // screen.
        title.getLayoutParams().height = LayoutManager.screenHeight / 4;

        // back button
        mBack = findViewById(R.id.to_back_button);
        mBack.setTypeface(GalFont.getGothamMedium());
        GalButton.styleOutline(mBack);
        mBack.setText("BACK");
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Q31 and Q41 are the first questions under an area. Going back to the area would
                // forward straight to the same question again, so Back closes the panel instead.
                switch (mCurrentNode) {
                    case Q31:
                    case Q41:
                        hide();
                        break;
                    default:
                        // Deeper questions go back to the constant shown before them, for example
                        // from Q33 back to Q31.
                        show(mLastNode);
                }
            }
        });
        mBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
        mBack.getLayoutParams().width = LayoutManager.screenWidth / 6;

        // all the rest
        mButtonA.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treatmentOpportunityFontSize);
        mButtonB.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treatmentOpportunityFontSize);
        mTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treatmentOpportunityFontSize);
        mTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treatmentOpportunityFontSize);
        mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.treatmentOpportunityFontSize);

        // colors
        RelativeLayout backContainer = findViewById(R.id.to_back_container);
        backContainer.setBackgroundColor(getResources().getColor(R.color.treatment_opportunity_bottom_bar));

        // overall
        this.setBackgroundColor(getResources().getColor(R.color.treatment_opportunity_background));
        // Top padding is 5% of the screen height, for example 80 px for 1600 px.
        this.setPadding(0, (int) (LayoutManager.screenHeight * 0.05), 0, 0);

        // decision tree
        mTree = new TreatmentOpportunityTree();
    }

    public void show(TreatmentOpportunityTree.DecisionTree t) {

        // A null target closes the panel.
        if (t == null) {
            hide();
            return;
        }

        // History is updated before the dispatch, so the nested call for an area overwrites it.
        // After show(SMILE) finishes, mLastNode is SMILE and mCurrentNode is Q31.
        mLastNode = mCurrentNode;
        mCurrentNode = t;

        switch (t) {

            case SMILE:
            case LIPS:
            case NOSEMOUTH:
            case FROWN:
                Log.d(TAG, "Go to area " + t.name());
                // The forwarded call runs first and then the area label goes into mTitle2. For
                // LIPS and FROWN the forwarded call reaches a product and hides the view before
                // the label is set.
                show(TreatmentOpportunityTree.DecisionTree.valueOf(t.goesToA));
                mTargetArea = t.name();
                mTitle2.setText(t.question);

                // The longer NOSEMOUTH label gets smaller title text. With sharePageFontSize 20
                // that gives 26 px instead of 32 px.
                if(t == TreatmentOpportunityTree.DecisionTree.NOSEMOUTH) {
                    mTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 1.3f);
                    mTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 1.3f);
                } else {
                    mTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 1.6f);
                    mTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize * 1.6f);
                }

                break;

            case SILK:
            case DYSPORT:
            case SCULPTRA:
            case PERLANE:
            case RESTYLANE:
                Log.d(TAG, "Go to product " + t.name() + " page");
                // The delegate receives onProductReached first and then onClose from hide.
                if (delegate != null)
                    delegate.onProductReached(t);
                hide();
                break;

            default:
                Log.d(TAG, "Go to  " + t.name());

                // Q32 shares Q33's answer A text, so Q32, Q33 and Q41 get buttons at 80% of the
                // screen width, for example 864 px of 1080. Q31 and Q42 get 50%, which is 540 px.
                if (t.ansA.equals(TreatmentOpportunityTree.DecisionTree.Q33.ansA)
                        || t.ansA.equals(TreatmentOpportunityTree.DecisionTree.Q41.ansA)) {

                    mButtonA.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.8f);
                    mButtonB.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.8f);
                    mButtonB.setLineSpacing(0, 1);

                } else {
                    mButtonA.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.5f);
                    mButtonB.getLayoutParams().width = (int) (LayoutManager.screenWidth * 0.5f);
                    mButtonB.setLineSpacing(0, 1);
                }

                mTitle1.setText("Improve:");
                mSubTitle.setText(t.question);

                mButtonA.setText(t.ansA);
                mButtonB.setText(t.ansB);
                break;
        }
    }


    /**
     * show never sets the view visible again, so after this the panel stays GONE until its
     * visibility is changed elsewhere.
     */
    public void hide() {
        if(delegate!=null)
            delegate.onClose();

        setVisibility(GONE);
    }

    public interface TreatmentOpportunityDelegate {
        void onClose();
        void onProductReached(TreatmentOpportunityTree.DecisionTree d);
    }

    // delegate =========================
    TreatmentOpportunityDelegate delegate;

    /**
     * May be null; both delegate calls check for null first.
     */
    public void setDelegate(TreatmentOpportunityDelegate d) {
        delegate = d;
    }

}
