/*
 * Tracks one touch gesture, from the first pointer going down to it going up, and turns it into
 * drag callbacks that subclasses override; the callbacks are empty here. Each event goes through
 * onTouchEvent, which records the start and latest position of pointer 0 and the event's total
 * scale. It moves a small state machine from started to dragging, or to canceled once a second
 * pointer appears.
 */
package com.selverel.galderma.visualiser.drag;

import android.view.MotionEvent;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

/**
 * A class to detect dragging of a single finger, typically used as: DetectSingleFingerDrag mDragger = new DetectSingleFingerDrag(); ...mDragger.onTouchEvent(thisEvent);
 * Once a drag is detected, various callbacks are sent out
 */
public class DetectSingleFingerDrag
{
    enum State
    {
        idle, started, dragging, canceled
    }

    Vector2D mStartPoint = new Vector2D();
    Vector2D mCurPoint = new Vector2D();
    State mState;
    /**
     * Cleared whenever more than one pointer is seen and set again only by the next down, so once
     * a gesture has had two fingers, onDrag and onDragDone stay silent until a new down.
     */
    boolean mPass = false;
    double mTotalScale;
    float mSlip = DeviceInfo.dpToPixels( 30 );

    public DetectSingleFingerDrag()
    {
        mState = State.idle;
    }

    public void onTouchEvent(TouchEvent event)
    {
        mTotalScale = event.getTotalScale();
        if ( event.getLastAction() == MotionEvent.ACTION_DOWN )
        {
            event.getPoint(0, mStartPoint);
            mCurPoint.set( mStartPoint);
            mPass = true;
            mState = State.started;
        }
        else if ( event.getLastAction() == MotionEvent.ACTION_MOVE)
        {
            event.getPoint(0, mCurPoint);
            if ( mPass && mState != State.canceled)
            {
                mState = State.dragging;
                onDrag( mStartPoint, mCurPoint);
            }
        }
        else if ( event.getLastAction() == MotionEvent.ACTION_UP)
        {
            event.getPoint(0, mCurPoint);
        }

        // Checked after the action branch, so a move that already carries two pointers still fires
        // onDrag before the cancel.
        if ( event.getPointerCount() >1)
        {
            mPass = false;
            if ( mState == State.dragging)
            {
                mState = State.canceled;
                onCanceled();
            }
        }

        // A release with no move in between still reaches onDragDone, because only the canceled
        // state blocks it, not started.
        if ( event.getLastAction() == MotionEvent.ACTION_UP
                && mPass && mState != State.canceled )
        {
            onDragDone(mStartPoint, mCurPoint);
        }
    }

    public double totalScale(){ return mTotalScale;}
    public void onDrag( Vector2D start, Vector2D end ){}
    public void onCanceled(){}
    public void onDragDone( Vector2D start, Vector2D end){}
}
