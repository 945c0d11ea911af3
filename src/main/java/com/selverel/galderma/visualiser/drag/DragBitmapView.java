/*
 * Turns horizontal one-finger drags over a BitmapView into integer segment steps that are reported
 * to a Delegate. Every touch event goes to an inner SegmentDragDetector. The detector adds the
 * step count to a stored base and reports each new total through didDrag. On release or cancel it
 * commits that total as the new base and calls didFinishDrag. setSegment moves the base from
 * outside and reports the change through the same delegate.
 */
package com.selverel.galderma.visualiser.drag;

import android.content.Context;
import android.util.AttributeSet;

import com.selverel.galderma.widgets.BitmapView;
import com.selverel.galderma.widgets.ScrollZoomView;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

/**
 * The DragBitmapView is a UI component that handles fingers drag.
 * It's a {@link BitmapView} where a set of image have to be displayed over the default image,
 * depending on the drag's position.
 * It is up to the delegate to display the
 * overlays when needed.
 *
 */
public class DragBitmapView extends BitmapView
{
    public interface Delegate
    {
        void didDrag( int segment );
        void didFinishDrag();
    }

    public static final int LEFT = -4;
    public static final int RIGHT = 4;

    Delegate mDelegate;
    /**
     * Width of one step in pixels, compared after the zoom scale is divided out.
     */
    int mSegmentSize = DeviceInfo.dpToPixels(20);
    final SegmentDragDetector mDragger = new SegmentDragDetector();

    public DragBitmapView(Context context)
    {
        super(context);
        initDragBitmapView();
    }

    public DragBitmapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initDragBitmapView();
    }

    private void initDragBitmapView()
    {
        setOnTouchEventListener(new ScrollZoomView.OnTouchEventListener() {
            @Override
            public ScrollZoomView.TouchEventPass onTouchEvent(ScrollZoomView that, TouchEvent e)
            {
                mDragger.onTouchEvent(e); // forward drag

                // Only single-pointer events are consumed and skip default handling; with more
                // pointers null is returned, after the detector has already seen the event.
                if ( e.getPointerCount() == 1 )
                {
                    ScrollZoomView.TouchEventPass pass = new ScrollZoomView.TouchEventPass();
                    pass.doDefault = false;
                    pass.forceReturn = true;
                    pass.forceReturnValue = true;
                    return pass;
                }

                return null;
            }
        });

        // Installs a no-op delegate so the detector can call mDelegate without null checks.
        setDelegate(null);
    }

    public void setSegment( int segment){ mDragger.setSegment( segment );}
    public void setSegmentSize(int s){ mSegmentSize = s;}

    public void setDelegate( Delegate d)
    {
        if (d == null )
        {
            d = new Delegate() {
                @Override
                public void didDrag(int segment)
                {

                }

                @Override
                public void didFinishDrag()
                {

                }
            };
        }

        mDelegate = d;
    }

    public Delegate delegate(){ return mDelegate; }

    enum DragState {idle,toldDrag}

    /**
     * Its mState is a separate DragState field that hides the parent's State field.
     */
    private final class SegmentDragDetector extends DetectSingleFingerDrag
    {
        int mTotal = 0;
        int mCurTotal;
        /**
         * Starting at -1 lets a first total of 0 count as new.
         */
        int mLastToldSegment=-1;
        DragState mState = DragState.idle;

        @Override
        public void onDrag(Vector2D start, Vector2D end)
        {
            double diff = end.x - start.x;
            diff /= totalScale();

            // Example: with a segment size of 40 and a scale of 2, a 200px drag right gives 100/40
            // = 2.5, which rounds to 3. The same drag left gives -2.5, which Math.round takes to
            // -2. The total is not bounded.
            int total = (int) Math.round( diff / mSegmentSize );

            total += mTotal;
            mCurTotal = total;
            if (mLastToldSegment != total)
            {
                mLastToldSegment = total;
                mState = DragState.toldDrag;
                onDragToSegment(total);
            }
        }

        @Override
        public void onCanceled()
        {
            // Commits the gesture's total as the next base. mCurTotal is written only in onDrag,
            // so a gesture with no move commits the value left by the last drag.
            mTotal = mCurTotal;
            if ( mLastToldSegment != mTotal)
            {
                mLastToldSegment = mTotal;
                onDragToSegment( mTotal );
            }
            // didFinishDrag fires at most once per gesture, and only if didDrag was sent during
            // it.
            if ( mState == DragState.toldDrag )
            {
                mState = DragState.idle;
                mDelegate.didFinishDrag();
            }
        }

        @Override
        public void onDragDone(Vector2D start, Vector2D end)
        {
            onCanceled();
        }

        public void onDragToSegment( int s )
        {
            mDelegate.didDrag( s );
        }

        public void setSegment( int t)
        {
            if ( mLastToldSegment != t )
            {
                mTotal =t;
                mLastToldSegment = t;
                // Mid-drag only didDrag is sent and the drag's end finishes it; when idle both
                // calls go out at once.
                if ( mState == DragState.toldDrag )
                    onDragToSegment(t);
                else
                {
                    onDragToSegment(t);
                    mDelegate.didFinishDrag();
                }
            }
        }
    }
}
