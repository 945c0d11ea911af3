/*
 * Extends SlidingPaneLayout so that gestures are only taken from a narrow strip at the main pane's
 * left edge, treating the second child as the main pane and measuring each touch's x from that
 * child's left edge. While closed, only an ACTION_DOWN inside the strip is intercepted and handed
 * on, so opening starts from that edge; while open, every touch on the visible main pane is
 * intercepted, a quick tap closes the pane, and longer gestures reach the superclass. Views listed
 * in noInterceptWhenOpened or noInterceptWhenClosed are exempt from interception in that state.
 * The lock flag makes openPane and closePane refuse, stops interception and turns every touch into
 * a cancel.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.FloatingLayout;
import com.selverel.math.Polygon;

import java.util.ArrayList;

public class SlideFromEdgeSlidingPane extends SlidingPaneLayout {
    public static final String TAG = SlideFromEdgeSlidingPane.class.getSimpleName();
    /**
     * Width in pixels of the drag strip, measured from the main pane's left edge.
     */
    public static final int DEFAULT_DRAGGING_START_X = 70;
    /**
     * A gesture is a tap while less than this many milliseconds have passed since the last
     * ACTION_DOWN on the open main pane.
     */
    public static final int TAP_DURATION_MS = 250;
    /**
     * The getter returns this list itself, so callers register exempt views by adding to it.
     */
    ArrayList<View> noInterceptWhenOpened;
    /**
     * Only consulted for the ACTION_DOWN check made while the pane is closed.
     */
    ArrayList<View> noInterceptWhenClosed;

    private boolean isLocked = false;
    private int startDraggingX = DEFAULT_DRAGGING_START_X;
    /**
     * Starts at 0, so isTap is false until the first ACTION_DOWN on the open main pane sets it.
     */
    private long touchDownOnMainPaneTime = 0;

    public ArrayList<View> getNoInterceptWhenClosed() {
        return noInterceptWhenClosed;
    }

    public ArrayList<View> getNoInterceptWhenOpened() {
        return noInterceptWhenOpened;
    }

    public SlideFromEdgeSlidingPane(Context context) {
        super(context);
        init();
    }

    public SlideFromEdgeSlidingPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        noInterceptWhenOpened = new ArrayList<View>();
        noInterceptWhenClosed = new ArrayList<View>();
    }

    public boolean isPaneLocked() {
        return isLocked;
    }

    /**
     * Changes no position; a pane that is open when locked stays open until unlocked.
     */
    public void setLockPane(boolean lock) {
        this.isLocked = lock;
    }

    /**
     * Makes the main pane always consume touch events.
     */
    public void fixGaldermaIssue() {
        // Takes the second child as the main pane; getChildAt returns null when there are fewer
        // than two children.
        ViewUtils.setAlwaysConsumeTouch(getChildAt(1));
    }

    public int getStartDraggingX() {
        return startDraggingX;
    }

    public void setStartDraggingX(int startDraggingX) {
        // Zero and negative values are logged and rejected, keeping the previous width.
        if (startDraggingX > 0) {
            this.startDraggingX = startDraggingX;
        } else {
            Log.e(TAG, "Start dragging x did not set, " + startDraggingX + " is less than zero!");
        }
    }

    @Override
    public boolean openPane() {
        // While locked nothing moves and false is returned, and that includes the closePane call
        // made on a tap in onTouchEvent.
        return isLocked ? false : super.openPane();
    }

    @Override
    public boolean closePane() {
        return isLocked ? false : super.closePane();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The first flag decides whether this method reports the event handled whatever the
        // superclass returns; the second decides whether the superclass sees the real action or a
        // cancel.
        boolean shouldHandleTouchEvent = true;
        boolean shouldPassTouchEventToParent = true;

        if (!isLocked) {
            // For example, with the main pane's left edge at 300, a touch at x 350 gives 50, which
            // is inside the default 70-pixel strip.
            int touchXRelativeToPane = getTouchRelativeToMainPane(ev.getX());

            if (isOpen()) {
                if (isTouchOnMainPane(touchXRelativeToPane)) {
                    if (isTouchOnDragStrip(touchXRelativeToPane)) {
                        // pass the fact that it's on the drag strip to the parent
                        shouldHandleTouchEvent = false;
                    } else {
                        switch (ev.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Recording the down time lets the following MOVE and UP tell a
                                // tap from a drag, and the superclass is given a cancel so it does
                                // not begin dragging yet.
                                touchDownOnMainPaneTime = System.currentTimeMillis();
                                shouldPassTouchEventToParent = false;
                                break;

                            case MotionEvent.ACTION_UP:
                                // With the down at time t, an UP at t+200 is a tap that closes the
                                // pane and reaches the superclass as a cancel, while an UP at
                                // t+300 goes through unchanged so the superclass can finish its
                                // drag.
                                if (isTap()) {
                                    closePane();
                                    shouldPassTouchEventToParent = false;
                                } else {
                                    shouldHandleTouchEvent = false;
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                //when the pane is opened, if not a tap, let MainActivity process it
                                if (!isTap()) {
                                    shouldHandleTouchEvent = false;
                                } else {
                                    // ...but do not pass to super if it's a tap!
                                    shouldPassTouchEventToParent = false;
                                }
                                break;

                            default:
                                shouldHandleTouchEvent = false;
                        }
                    }
                } else {
                    // pass the fact that it happened outside of the main pane to the parent
                    shouldHandleTouchEvent = false;
                    shouldPassTouchEventToParent = false;
                }
            } else {
                // While closed, only the strip lets the real event reach the superclass so it can
                // drag the pane open; any other touch reaches it as a cancel.
                if (isTouchOnDragStrip(touchXRelativeToPane)) {
                    // let the pane handle the touch event
                    shouldHandleTouchEvent = false;
                } else {
                    //ignore the touch event, do not pass to pane or parent
                    shouldHandleTouchEvent = false;
                    shouldPassTouchEventToParent = false;
                }
            }
        } else {
            // a locked pane neither handles nor passes on the touch
            shouldHandleTouchEvent = false;
            shouldPassTouchEventToParent = false;
        }

        // Rewrites the event in place, so the superclass receives ACTION_CANCEL and drops any drag
        // it was tracking.
        if (!shouldPassTouchEventToParent) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        boolean shouldInputDeviceEvent = false;

        try {
            // Exceptions of these two types thrown by the superclass are printed and leave the
            // superclass result as false.
            shouldInputDeviceEvent = super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return shouldHandleTouchEvent || shouldInputDeviceEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An intercepted gesture is then delivered to onTouchEvent instead of the children;
        // super.onInterceptTouchEvent is never called, so this method alone decides.
        if (shouldIntercept(ev)) {
            Log.d(TAG, "Main pane touch intercepted!");
            return true;
        }

        return false;
    }

    private boolean shouldIntercept(MotionEvent ev) {
        if (isLocked) return false;

        int touchXRelativeToPane = getTouchRelativeToMainPane(ev.getX());

        if (isOpen()) {
            // Intercepting the whole visible main pane keeps its children from getting touches
            // while the side pane shows, so a tap closes the pane.
            if (isTouchOnMainPane(touchXRelativeToPane) && !isInViews(ev.getX(), ev.getY(), noInterceptWhenOpened)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Only the first event of a gesture can be intercepted while closed; every later event
            // returns false.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (isTouchOnDragStrip(touchXRelativeToPane) && !isInViews(ev.getX(), ev.getY(), noInterceptWhenClosed)) {
                    return true;
                }
            } else {
                return false;
            }

            return false;
        }
    }

    /**
     * Returns 0 when the layout does not have exactly two children, and both isTouchOnMainPane and
     * isTouchOnDragStrip treat 0 as off the pane.
     */
    private int getTouchRelativeToMainPane(float touchX) {
        int touchXRelativeToPane = 0;

        if (getChildCount() == 2) {
            touchXRelativeToPane = (int) (touchX - getChildAt(1).getLeft());
        } else {
            Log.e(TAG, "The sliding pane doesn't have two children!");
        }

        return touchXRelativeToPane;
    }

    private boolean isTouchOnMainPane(int touchXRelativeToPane) {
        return touchXRelativeToPane > 0;
    }

    private boolean isTouchOnDragStrip(int touchXRelativeToPane) {
        // The strip is the range from just above 0 up to startDraggingX, so with the default 70
        // the offsets 1 to 70 match.
        return touchXRelativeToPane > 0 && touchXRelativeToPane <= startDraggingX;
    }

    private boolean isTap() {
        // A gap of 249 ms counts as a tap and 250 ms does not.
        return System.currentTimeMillis() - touchDownOnMainPaneTime < TAP_DURATION_MS;
    }

    /**
     * x and y are in this layout's coordinates; a view whose bounds cannot be worked out is
     * skipped.
     */
    protected boolean isInViews(float x, float y, ArrayList<View> va) {
        for (View v : va) {
            RectF bounds = getViewBounds(v);
            if ((bounds != null) && bounds.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the view's polygon, passes it with this layout to FloatingLayout.polygonInView, then
     * reads vertex 0 as the left and top and vertex 2 as the right and bottom; any exception gives
     * null.
     */
    protected RectF getViewBounds(View v) {
        RectF bounds = null;
        try {
            Polygon b = FloatingLayout.viewPolygon(v);
            FloatingLayout.polygonInView(v, this, b);
            bounds = new RectF();
            bounds.left = (float) b.getX(0);
            bounds.top = (float) b.getY(0);
            bounds.right = (float) b.getX(2);
            bounds.bottom = (float) b.getY(2);
        } catch (Exception e) {
            Log.e(TAG, "failed to find view bounds");
            bounds = null;
        }

        return bounds;
    }
}
