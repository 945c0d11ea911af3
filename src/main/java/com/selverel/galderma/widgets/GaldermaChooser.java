/*
 * Shows the current choice in an inflated text view and, on each tap, builds a new full-screen
 * dialog listing mStrings as tappable rows. Choosing a row copies its text into the displayed
 * view, calls the delegate if one is set and dismisses the dialog. When addEdit is true the last
 * entry becomes a row with a text field whose typed value is accepted the same way through the
 * keyboard's done action. setArrayList must run before the first tap or setSelection, since both
 * read mStrings.
 */
package com.selverel.galderma.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.util.List;

/*
 * Similar to Android Spinner, but shows its options in a dialog
 */
public class GaldermaChooser extends LinearLayout implements View.OnClickListener{

  TextView mDisplayedText;
  Context mContext;
  List<String> mStrings;
  /**
   * Read only while the dialog is being built, so setAddEdit affects the next tap, not a dialog
   * already open.
   */
  boolean addEdit = true; 
  /**
   * Set when the edit row opens the keyboard and cleared by the done action, so the dismiss
   * listener can tell whether the edit row's keyboard was left open.
   */
  boolean mShowedKeyboard = false;

  Delegate delegate;
  public interface Delegate {
    /**
     * Receives the chosen or typed text; setSelection and setArrayList do not call it.
     */
    public void onItemSelected(GaldermaChooser chooser, String text);
  }

  EditText mEditText;

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  public GaldermaChooser(Context context) {
    super(context);
    init(context);
  }

  public GaldermaChooser(Context context, AttributeSet attrs) {
    super(context,attrs);
    init(context);
  }
  public GaldermaChooser(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle); 
    init(context);
  }

  private void init(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.galderma_text_view,this);
    mContext = context;

    mDisplayedText = (TextView) findViewById(R.id.gal_text);
    mDisplayedText.setGravity(Gravity.CENTER_VERTICAL);
    mDisplayedText.setTextColor(getResources().getColor(R.color.topbar_text));
    setGravity(Gravity.CENTER_VERTICAL);
    
    setOnClickListener(this);
  }

  public void setArrayList(List<String> strings) {
    mStrings = strings;
    // Shows the first entry, so an empty list throws IndexOutOfBoundsException and a null list a
    // NullPointerException.
    mDisplayedText.setText(mStrings.get(0));
  }

  public void setSelection(int index) {
   
    // Only updates the shown text; index must lie within mStrings, and the delegate is not
    // notified.
    mDisplayedText.setText(mStrings.get(index));
  }


  @Override
  public void onClick(View view) {

    // A fresh dialog is built on every tap, so its rows reflect the list and addEdit flag as they
    // are at that moment.
    final Dialog dialog = new Dialog(mContext);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The keyboard starts hidden; only tapping the edit row shows it.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                            // Runs only when the edit row opened the keyboard and the done action
                            // did not clear the flag; toggleSoftInput then flips the keyboard's
                            // visibility and the flag is reset.
                            if (mShowedKeyboard) {
                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        mShowedKeyboard = false;
                            }
            }
        });

    LinearLayout layoutContainer = new LinearLayout(mContext);
    layoutContainer.setOrientation(LinearLayout.VERTICAL);
    // Rows span 80% of LayoutManager.screenWidth, for example 864 px on a 1080 px wide screen.
    layoutContainer.setLayoutParams(new LinearLayout.LayoutParams((int)(LayoutManager.screenWidth*0.8f),LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams params;
    // For ["Select","A","B","Other"] with addEdit true, "Select" gets no row, "A" and "B" become
    // plain rows each with a divider above, and "Other" becomes the edit row; a last entry equal
    // to "select" is skipped before the edit check is reached.
    for (int i = 0; i < mStrings.size(); i++) {
        // Entries equal to "select" in any letter case are left out of the dialog.
        if(mStrings.get(i).toLowerCase().equals("select")) {
                //skip
                continue;
        }
        // Every kept entry after index 0 gets a 1 dp gray divider above it.
        if(i > 0) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceInfo.dpToPixels(1));
            View divider = new View(mContext);
            divider.setBackgroundColor(0xffaaaaaa);
            layoutContainer.addView(divider,params);
        }
        // last entry becomes an editable "other" field
        if (i == mStrings.size()-1 && addEdit) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final RelativeLayout topContainer = new RelativeLayout(mContext);
                ViewUtility.setBackground(topContainer, getResources().getDrawable(R.drawable.square_button));
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.galderma_chooser_other,topContainer);
                // Relies on the inflated layout's child order: the first child holds the label at
                // index 0 and the EditText at index 1.
                RelativeLayout textContainer = (RelativeLayout) topContainer.getChildAt(0);
                ((GaldermaTextView)textContainer.getChildAt(0)).setText(mStrings.get(i));
                ((GaldermaTextView)textContainer.getChildAt(0)).setTextColor(getContext().getResources().getColorStateList(R.drawable.gray_button_text));

                mEditText = (EditText) textContainer.getChildAt(1);
                mEditText.setTextColor(getResources().getColor(R.color.topbar_text));
                mEditText.setTypeface(GalFont.getGothamBook());
                mEditText.setBackgroundColor(Color.WHITE);
                mEditText.setMaxLines(1);
                mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                // On done, the typed text, which may be empty, becomes the selection just as a
                // tapped row would, after the keyboard is hidden and focus cleared; returning
                // false leaves the event to default handling.
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        ViewUtility.hideKeyboard(mEditText,AppKeys.getContext());
                                        mShowedKeyboard = false;
                                        v.clearFocus();
                                        mDisplayedText.setText(mEditText.getText().toString());
                                        if (delegate != null)
                                                delegate.onItemSelected(GaldermaChooser.this, mEditText.getText().toString());
                                        dialog.dismiss();
                                }
                                return false;
                        }
                });

                layoutContainer.addView(topContainer,params);

                // Tapping the row highlights it, reveals the field and opens the keyboard,
                // recording that in mShowedKeyboard.
                topContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                topContainer.setBackgroundColor(getResources().getColor(R.color.color_highlight));
                                topContainer.setSelected(true);
                                mEditText.setVisibility(View.VISIBLE);
                                ViewUtils.showKeyboard(mEditText);
                                mShowedKeyboard = true;
                        }
                });
        }
        else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout textContainer = new FrameLayout(mContext);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.galderma_spinner_dropdown_item,textContainer);

                ((GaldermaTextView)textContainer.getChildAt(0)).setText(mStrings.get(i));
                ((GaldermaTextView)textContainer.getChildAt(0)).setTextColor(getContext().getResources().getColorStateList(R.drawable.gray_button_text));
                
                // The listener sits on the text view itself, so the chosen text is read from the
                // tapped view rather than from mStrings.
                textContainer.getChildAt(0).setOnClickListener(new OnClickListener() {
                      
                        @Override
                        public void onClick(View view) {
                                mDisplayedText.setText(((GaldermaTextView)view).getText().toString());
                                if (delegate != null)
                                        delegate.onItemSelected(GaldermaChooser.this, ((GaldermaTextView)view).getText().toString());
                                dialog.dismiss();
                        }
                });

                layoutContainer.addView(textContainer,params);
        }
    }

    dialog.setContentView(layoutContainer);
    dialog.show();
    Window window = dialog.getWindow();
    window.setGravity(Gravity.CENTER) ;
    // Done after show(); clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the window
    // take focus and work with the input method, which the edit row's EditText needs.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
}

public void setAddEdit(boolean flag) {
        addEdit = flag;
}
}
