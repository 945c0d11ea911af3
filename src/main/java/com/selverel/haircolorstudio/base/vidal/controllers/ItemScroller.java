/*
 * Shows views in a horizontally scrolling strip. Each added view is wrapped in its own FrameLayout
 * cell, centred in it, and appended to a LinearLayout (horizontal by default) inside a
 * HorizontalScrollView that fills this frame. Reads by index and by iterator unwrap the cell's
 * first child. clear detaches the items from their cells and then empties the strip.
 */
package com.selverel.haircolorstudio.base.vidal.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.DeviceInfo;

import java.util.Iterator;

public class ItemScroller extends FrameLayout implements Iterable<View>
{
  HorizontalScrollView mScrollView;
  LinearLayout mContainer;
  /**
   * The two reserved sizes size each wrapping cell, while the two forced sizes set below them
   * apply to the item inside it.
   */
  int mWidthReserved = ViewGroup.LayoutParams.WRAP_CONTENT;
  int mHeightReserved = ViewGroup.LayoutParams.MATCH_PARENT;
  int mForceWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
  int mForceHeight = ViewGroup.LayoutParams.MATCH_PARENT;
  /**
   * 25 dp is converted to pixels once, when the object is built.
   */
  int mSpacing = DeviceInfo.dpToPixels(25);
  
  public ItemScroller(Context context)
  {
    super(context);
    init();
  }

  public ItemScroller(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public ItemScroller(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    mScrollView = new HorizontalScrollView(getContext());
    mContainer = new LinearLayout(getContext());
    mScrollView.addView(mContainer);
    // getLayoutParams is non-null here only because addView has already given the container
    // default params.
    mContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    mContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    addView(mScrollView);
    ViewUtils.matchParent(mScrollView);
  }

  private FrameLayout newContainer()
  {
    FrameLayout container = new FrameLayout(getContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mWidthReserved, mHeightReserved);
    container.setLayoutParams(params);
    
    return container;
  }
  
  public void addItem(View child)
  {
    FrameLayout container = newContainer();
    
    // set forced layout params
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mForceWidth, mForceHeight);
    params.gravity = Gravity.CENTER;
    
    // spacing before every item but the first
    if (mContainer.getChildCount() > 0)
    {
      LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)container.getLayoutParams();
      lparams.leftMargin = mSpacing;
    }
    
    child.setLayoutParams(params);
    container.addView(child);
    
    mContainer.addView(container);
  }
  
  public View getItem(int index)
  {
    // Assumes every child of mContainer is a cell made by addItem, holding the item at position 0.
    return ((FrameLayout)mContainer.getChildAt(index)).getChildAt(0);
  }
  
  public void setupReloadables()
  {
    
  }
  
  @Override
  public Iterator<View> iterator()
  {
    // The iterator takes the item count when it is created, so items added during a loop are not
    // visited.
    return new ItemIterator(mContainer.getChildCount());
  }
  
  class ItemIterator implements Iterator<View>
  {
    int curIndex = 0;
    int maxIndex;
    
    public ItemIterator(int count)
    {
      maxIndex = count;
    }

    @Override
    public boolean hasNext()
    {
      return curIndex < maxIndex;
    }

    @Override
    public View next()
    {
      View next = getItem(curIndex);
      curIndex++;
      return next;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
  }

  /**
   * Walks children depth-first down to maxDepth levels. With clear's arguments 0 and 2, it reaches
   * the cells (depth 0) and the items in them (depth 1); an item that is itself a ViewGroup keeps
   * its own children, because the depth-2 call does nothing.
   */
  public void removeAllChildViews(ViewGroup container, int depth, int maxDepth)
  {
    if (depth < maxDepth)
    {
      Iterator<View> it = ViewUtils.childIterable(container).iterator();
      while (it.hasNext())
      {
        View child = it.next();
        it.remove();
        if (child instanceof ViewGroup)
        {
          ViewGroup childViewGroup = (ViewGroup) child;
          removeAllChildViews(childViewGroup, depth + 1, maxDepth);
        }
      }
    }
  }

  public void clear()
  {
    removeAllChildViews(mContainer, 0, 2);
    // Afterwards the strip holds no cells, so the next addItem counts as the first item and gets
    // no left gap.
    mContainer.removeAllViews();
  }
}
