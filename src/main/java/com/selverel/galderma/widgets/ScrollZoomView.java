/*
 * Shows content through one Matrix that maps content coordinates to view pixels, and lets the user
 * pan and pinch-zoom it. Raw MotionEvents go to a TouchMSRGesture. Its onStarted callback saves a
 * copy of the matrix. Its onUpdated callback rebuilds the matrix from that copy, using the
 * gesture's move and scale since the start, clamps it to the zoom range and then to the content
 * bounds with fixBounds. fitContents, showRect, bottomShowRect, ensurePointInView and
 * setInnerTransformMatrix also rewrite the same matrix. Changes routed through
 * performMatrixChanged refresh the inverse matrix used for forwarded touch events and notify the
 * listener.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.utils.events.TouchMSRGesture;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class ScrollZoomView extends View implements TouchMSRGesture.OnUpdatedListener, TouchMSRGesture.OnStartedListener
{
    /**
     * Values for autoFitMethod, read by fitContents to choose the fit scale; AUTO_FIT_NONE leaves
     * the matrix unchanged during a fit.
     */
    public static final int   AUTO_FIT_WIDTH         = 1;
    public static final int   AUTO_FIT_HEIGHT        = 2;

    public static final int   AUTO_FIT_ALL           = 3;
    public static final int   AUTO_FIT_FILL          = 4;
    public static final int   AUTO_FIT_TOP           = 5;
    public static final int   AUTO_FIT_NONE          = 6;

    protected static final int NONE                   = 0;
    protected static final int DRAG                   = 1;
    protected static final int ZOOM                   = 2;

    private static final String TAG = "ScrollZoomView";
    
    /**
     * When true, fixBounds first moves the content down so its bottom edge is not above the view's
     * bottom edge.
     */
    public boolean anchorBottom;
    
    /**
     * Upper limit on the total scale a pinch can reach; init sets it to four times
     * DeviceInfo.ppc(), or 2 in the layout editor.
     */
    float maxZoom;
    /**
     * Reciprocal of the smallest allowed total scale: onUpdated keeps the scale at or above
     * 1/scaleFactor. fitContents and setMinZoom overwrite it.
     */
    float scaleFactor;
    
    /**
     * View size in pixels, stored by onSizeChanged; fitting, bounds and rect placement all measure
     * against it, and fitContents returns early while either is zero.
     */
    int dispW, dispH;
    
    OnTouchEventListener touchEventl;
    /**
     * Returned by an OnTouchEventListener to steer onTouchEvent: doDefault false skips gesture
     * handling, and forceReturn makes getReturn report forceReturnValue instead of the computed
     * result.
     */
    static public class TouchEventPass
    {
        public boolean forceReturnValue = false, forceReturn=false;
        public boolean doDefault = true;
        public void reset()
        {
            forceReturnValue = forceReturn = false;
            doDefault = true;
        }
        public boolean getReturn( boolean def )
        {
            return forceReturn ? forceReturnValue : def;
        }
    }
    /**
     * Static instance shared by all views, used when there is no listener or the listener returns
     * null; with its default fields the gesture's own result is returned.
     */
    static TouchEventPass defaultPass = new TouchEventPass();
    
    /**
     * The gesture path applies only uniform scales and translations to this matrix, so its scale-X
     * and two translation entries describe it.
     */
    private Matrix matrix = new Matrix();        // cumulative (scale X translation)
    protected int mode = NONE;

    boolean needsInvalidate = false; 
        
    /**
     * Cached translation, copied from matrix by makeTotVariablesMoreAccurate; it goes stale after
     * any matrix edit until it is read again.
     */
    private float totX = 0, totY = 0;
    
    /**
     * getZoom returns this cache, so it reflects the matrix as of the last fixBounds or onUpdated
     * read.
     */
    float totScale = 1f;
    
    /**
     * isBounded needs both values above zero, so 0 also counts as unbounded.
     */
    int original_bmpW = -1, original_bmpH = -1; 
    // The original size of the content, used when fitting contents to the view and
    // limiting the range of scrolling.
    //
    // Can be set to -1, which signals an unbounded size: the contents are then only
    // centered on fit and no scroll bounds are applied.
    
    boolean hasMultiTouch = true, touchEventEnabled = true, moveEnabled = true;
    /**
     * A negative value means unset. With bounded content, fitContents replaces its computed
     * scaleFactor with 1/minZoom for any value >= 0; the unbounded path requires a value > 0.
     */
    float minZoom = -1;
    
    public int     autoFitMethod    = AUTO_FIT_FILL;
    /**
     * When true, every size change refits the content, and onTouchEvent returns before reaching
     * the gesture, so the user cannot pan or zoom.
     */
    public boolean alwaysAutoFited  = false;
    
    OnMatrixChangedListener mOnMatrixChangedListener = null; 
    public static interface OnMatrixChangedListener
    {
        public void onMatrixChanged( ScrollZoomView src, Matrix newMat );
    }
    
    TouchMSRGesture touchGesture = new TouchMSRGesture();
    TouchEvent touchEvent = new TouchEvent();
    Vector2D centerTouch = new Vector2D();
    
    /**
     * Scratch buffer for makeTotVariablesMoreAccurate, reused so gesture updates do not allocate.
     */
    float[] matrixValues = new float[9];
    
    

    static float[] matrixValues_static = new float[9];     // shared scratch buffer
    
    public ScrollZoomView( Context context )
    {
        super( context );
        init();
    }

    public ScrollZoomView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }


    /**
     * In the layout editor only maxZoom is set; the gesture listeners are not registered there, so
     * nothing pans or zooms.
     */
    private void init()
    {
        if( isInEditMode() ) {
            maxZoom = 2;
            return;
        }

        maxZoom = (float) ( 4.0 * DeviceInfo.ppc() ); 
        
        hasMultiTouch = getContext().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT );

        Log.d( TAG, "multitouch = "+hasMultiTouch );
        
        // onUpdated rebuilds from initialMatrix, which only onStarted fills, so both listeners
        // must be registered together.
        touchGesture.setOnStartedListener( this );
        touchGesture.setOnUpdatedListener( this );
        touchGesture.setResetable( true ); // optimization
        touchEvent.setResetable( true );   // optim
    }    
    
    
    public  void setContentSize( int width, int height )
    {
        // call whenever the size of the content changes...
        if( width != original_bmpW || height != original_bmpH )
        {
            original_bmpW = width;
            original_bmpH = height;
            onContentSizeChanged( width, height );
        }
    }
    
    public  int     getContentWidth()  { return original_bmpW; }
    public  int     getContentHeight() { return original_bmpH; }
    
    public  int     getDisplayWidth()  { return dispW; }
    public  int     getDisplayHeight() { return dispH; }
    
    
    private void makeTotVariablesMoreAccurate()
    {
        // re-read the cached scale and translation from the matrix
        matrix.getValues( matrixValues );
        totScale = matrixValues[0];
        totX     = matrixValues[2];
        totY     = matrixValues[5];        
    }
    
    @Deprecated
    static public float getMatrixScale( Matrix mat )
    {
        // could be an optimization to not compute all 9, so could do your own matrix.getScale or something
        mat.getValues( matrixValues_static );
        return matrixValues_static[0];
    }
    
    
    protected void countTouches( MotionEvent e )
    {
        // Handle multi-touch
        switch( e.getAction() & MotionEvent.ACTION_MASK )
        {
            case MotionEvent.ACTION_DOWN: 
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d( TAG, "ACTION DOWN" );
                numberOfTouches+=e.getPointerCount();
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                Log.d( TAG, "ACTION UP" );
                numberOfTouches-=e.getPointerCount();
                if( numberOfTouches <=0 ) numberOfTouches=0; // just in case
                break; 
        }
        
    }
    
    /**
     * val is a MotionEvent action code after masking.
     */
    public String eventName( int val )
    {
        String ret = "";
        // Unknown codes fall back to "ACTION=" plus the number, for example "ACTION=3?" for
        // ACTION_CANCEL.
        switch( val )
        {
            case MotionEvent.ACTION_DOWN: ret="ACTION_DOWN"; break;
            case MotionEvent.ACTION_UP: ret="ACTION_UP"; break;
            case MotionEvent.ACTION_POINTER_DOWN: ret="ACTION_POINTER_DOWN"; break;
            case MotionEvent.ACTION_POINTER_UP: ret="ACTION_POINTER_UP"; break;
            case MotionEvent.ACTION_MOVE: ret="ACTION_MOVE"; break;
            default: ret="ACTION="+val+"?";
        }
        return ret;
    }
                
    
    /**
     * Only gates the gesture; the listener and the TouchEvent hook still receive every event.
     */
    public void enableTouchEvent( boolean canTouch )
    {
        touchEventEnabled = canTouch;
    }
    
    public void setMoveEnabled( boolean m )
    {
        moveEnabled = m;
    }
    
    public boolean getMoveEnabled()
    {
        return moveEnabled;
    }
    
    public boolean isEnableTouchEvent()
    {
    	return touchEventEnabled;
    }
    
    int numberOfTouches = 0;
    
    Vector2D newMid_touchEvent = new Vector2D(), start_reuse = new Vector2D();
    
    boolean resetTouches = false;
    
    /**
     * Gestures need at least this many pointers in the current event; the default -1 lets every
     * event through.
     */
    int minTouches = -1;
    public void setMinTouches( int n )
    {
        minTouches = n;
    }

    
    /**
     * Copy of touchEvent handed to the listener and the hook; performMatrixChanged gives it the
     * inverse matrix, so receivers work in content coordinates.
     */
    TouchEvent passTouchEvent = new TouchEvent(); 
        
    /**
     * Hook for subclasses, called whenever doDefault holds and before the gating checks; its
     * return value is ignored.
     */
    public boolean onTouchEvent( TouchEvent tev )
    {
        return false;
    }
       
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        TouchEventPass pass=null;
        
        // touchEvent must be updated first because passTouchEvent is built from it and the gesture
        // reads it.
        touchEvent.onTouchEvent( event );
        passTouchEvent.onTouchEvent( touchEvent );
        
        if( touchEventl!=null )
        {
            pass = touchEventl.onTouchEvent( this, passTouchEvent );
        }
        
        if( pass==null ) pass = defaultPass;
        
        if( pass.doDefault )
        {    
            onTouchEvent( passTouchEvent );
            
            // Gating order: auto-fit lock, then enable flag, then pointer count. Each refusal
            // still lets a forced return value through getReturn.
            if( alwaysAutoFited )
                return pass.getReturn( false );
              
            if( !touchEventEnabled ) 
                return pass.getReturn( false );
               
            if( event.getPointerCount() < minTouches )
                return pass.getReturn( false );
            
            boolean ret = touchGesture.onTouchEvent( touchEvent );
            return pass.getReturn( ret );
        }
    
        return pass.getReturn( false );
        
    }
            

    
    
    public void setOnTouchEventListener( OnTouchEventListener l )
    {
        touchEventl = l;
    }
    
    public static interface OnTouchEventListener
    {
        TouchEventPass onTouchEvent( ScrollZoomView src, TouchEvent tev );
    }

    
    
    public void setMaxZoom( float z )
    {
        maxZoom = z;
    }
    

        
    public void setMinZoom( float z )
    {
        // Example: z = 0.5 gives scaleFactor 2, so a pinch stops at half scale. fitContents
        // applies 1/minZoom again on its next run.
        minZoom = z;
        scaleFactor = 1f / z;
    }

    public float getMaxZoom()
    {
        return maxZoom;
    }

    
    public float getMinZoom()
    {
        return minZoom;
    }

    private Matrix  tmpMatrix = new Matrix();
    
    public void performMatrixChanged()
    {
        // tell listeners about the new matrix; touch events passed on are
        // mapped through its inverse
                
        matrix.invert( tmpMatrix );
        passTouchEvent.setMatrix( tmpMatrix );
                
        // Runs after the inverse is stored, so a listener that reacts to the change already sees
        // the updated touch mapping.
        onMatrixChanged( matrix );        
    }
       

    
    
    
    public void onMatrixChanged( Matrix matrix )
    {
        if(mOnMatrixChangedListener != null)
        {
        	mOnMatrixChangedListener.onMatrixChanged(this, matrix);
        }
    }    
    
    
    public void setOnMatrixChangedListener( OnMatrixChangedListener listen )
    {
        mOnMatrixChangedListener = listen;
    }
    
    public OnMatrixChangedListener getOnMatrixChangedListener()
    {
        return mOnMatrixChangedListener;
    }
    
    
    
    public void onContentSizeChanged( int width, int height )
    {
        // possible behavior to override...
    }
    
    public boolean isBounded()
    {
        return original_bmpH>0 && original_bmpW>0;
    }
    
    public boolean isUnbounded()
    {
        return !isBounded();
    }
    
    
    
    public boolean fixBounds() 
    {
        // keep the content covering the view (scroll bounds)
        
        boolean matrixChanged = false;
        
        // Re-reads the cache because callers have just edited the matrix; all checks compare the
        // translation with the scaled content size.
        makeTotVariablesMoreAccurate();
        
        if( isUnbounded() )
            return matrixChanged;

        
        
        // Example: content 800 wide at scale 1.5 gives bmpW 1200, the on-screen width that is
        // checked against dispW.
        int bmpW = (int)(original_bmpW * totScale );
        int bmpH = (int)(original_bmpH * totScale );
        
        // These hold the offsets from before any correction, so the right and bottom checks still
        // test the original position; the bottom anchor moves nTotY with its correction.
        float nTotX = -totX, nTotY = -totY;
        
        // Positive translation leaves a gap at the left edge, so the content is shifted back to x
        // = 0.
        if( totX>0 )
        {
            matrix.postTranslate( -totX, 0 );
            totX = 0;
            matrixChanged = true;
        }
        // Uses the translation from before the left correction. Example: dispW 1000, bmpW 500,
        // totX 100: the left check shifts by -100, then 900 > 500 shifts by 400, so narrow content
        // ends up right-aligned.
        if( (dispW+nTotX) > bmpW )
        {    
            matrix.postTranslate( (dispW+nTotX)-bmpW, 0 );
            totX = dispW + bmpW;
            matrixChanged = true;
        }

        
        if( anchorBottom )
        {
            int minY = dispH-bmpH;
            if( totY < minY )
            {
                matrix.postTranslate( 0, minY-totY );
                totY = minY;
                nTotY = -totY;
                matrixChanged = true;
            }
        }
        
        // Closes a gap below the content. If the content is shorter than the view, the top check
        // that follows runs last. Example: dispH 1000, bmpH 500, totY 100: shift +400, then -500,
        // giving a final translation of 0 (top-aligned).
        if( (dispH+nTotY) > bmpH )
        {
            matrix.postTranslate( 0, (dispH+nTotY)-bmpH );
            totY = -(bmpH-dispH);
            matrixChanged = true;
        }
        
        if( totY>0 )
        {
            matrix.postTranslate( 0, -totY );
            totY = 0;
            matrixChanged = true;
        }
        

        return matrixChanged;
    }


    
    public void ensurePointInView( Vector2D v )
    {
        ensurePointInView( v.x, v.y );
    }

    public void ensurePointInView( float x,float y )
    {
        // Scroll the given content point into the view
        
        float[] tmp = { x, y };
        
        boolean matrixChanged = false;
        
        
        
        // Converts the content point to view pixels so it can be compared with the viewport.
        matrix.mapPoints( tmp );
        float v_x = tmp[0], v_y = tmp[1];
        final float topLeftX = 0, topLeftY = 0;
        final float bottomRightX = topLeftX + dispW, bottomRightY = topLeftY + dispH;


        Log.d( TAG, "viewport: "+topLeftX+", "+topLeftY+", "+bottomRightX+", "+bottomRightY
                +"     "+v_x+", "+v_y);


        // Moves only as far as needed on each axis. Example: the point maps to x = -30, so the
        // content shifts right by 30 and the point lands on the left edge.
        if( v_x < topLeftX )
        {
            matrix.postTranslate( topLeftX - v_x, 0 );
            Log.d( TAG, "viewport ensure in view: x < topLeftX");
            matrixChanged = true;
        } else if( v_x > bottomRightX ) {
            matrix.postTranslate( bottomRightX - v_x, 0 );
            matrixChanged = true;
            Log.d( TAG, "viewport ensure in view: x > bottomRightX");
        }
        if( v_y < topLeftY )
        {
            matrix.postTranslate( 0, topLeftY - v_y );
            matrixChanged = true;
            Log.d( TAG, "viewport ensure in view: y < topLeftY");
        } else if( v_y > bottomRightY ) {
            matrix.postTranslate( 0, bottomRightY - v_y );
            matrixChanged = true;
            Log.d( TAG, "viewport ensure in view: y > bottomRightY");
        }


        if( matrixChanged )
        {
            performMatrixChanged();
        }

    }
    
    
    
    
    
    
    
    
    public float getZoom()
    {
        // Returns the cached value, not a fresh read of the matrix.
        return totScale;   // cached var! totScale
    }
    
    Matrix initialMatrix = new Matrix();
    
    
    boolean isFit = false;
    
    public void fitContents()
    {
        fitContents( extraScale );
    }
    
    float extraScale=1f;
    
    public void setExtraScale( float extra )
    {
        extraScale = extra;
    }
    
    public void fitContents( float extraScale )
    {
        // fit to original content size
        if( dispW<=0 || dispH<=0 ) return;
        
        // Without a content size, the content origin is placed at the view centre with no scaling.
        // scaleFactor still sets the pinch minimum.
        if( isUnbounded() )
        {
            // don't do any bounding things... just center...
            
            scaleFactor = extraScale;        
            if( minZoom>0 )
                scaleFactor = 1f/minZoom;
            
            matrix.reset();
            matrix.preTranslate( dispW/2, dispH/2 );
            
            needsInvalidate = false;     
            performMatrixChanged();
            invalidate();
        }
        else
        {  
          // Content-to-view ratios. Example: content 2000x1000 in a 1000x1000 view gives W = 2 and
          // H = 1.
          float scaleFactorW = original_bmpW / (float) dispW;
          float scaleFactorH = original_bmpH / (float) dispH;

          // FILL takes the smaller ratio so the content covers the view; ALL takes the larger so
          // it fits inside. In the example, FILL uses scale 1 and ALL uses scale 0.5. With any
          // other autoFitMethod value, scaleFactor keeps its previous value.
          if(autoFitMethod == AUTO_FIT_FILL)
              scaleFactor = scaleFactorW < scaleFactorH ? scaleFactorW : scaleFactorH;
          else if(autoFitMethod == AUTO_FIT_ALL)
              scaleFactor = scaleFactorW > scaleFactorH ? scaleFactorW : scaleFactorH;
          else if(autoFitMethod == AUTO_FIT_WIDTH)
              scaleFactor = scaleFactorW;
          else if(autoFitMethod == AUTO_FIT_HEIGHT)
              scaleFactor = scaleFactorH;
          else if(autoFitMethod == AUTO_FIT_TOP)
              scaleFactor = scaleFactorW;
      
          
          Log.d( TAG, "setUpScale width = " + dispW + " height = " + dispH);
          Log.d( TAG, "setUpScale scaleFactorW = " + scaleFactorW );
          Log.d( TAG, "setUpScale scaleFactorH = " + scaleFactorH );
          Log.d( TAG, "setUpScale scaleFactor = " + scaleFactor );
          
                
          boolean matrixChanged = false;
    
          if( autoFitMethod != AUTO_FIT_NONE )
          {
              matrix.reset();
              
              matrix.postScale( 1f/scaleFactor, 1f/scaleFactor );
              if(autoFitMethod == AUTO_FIT_TOP)
                matrix.postTranslate( 0, 0 );
              else
                matrix.postTranslate( (dispW - original_bmpW/scaleFactor )/2, (dispH - original_bmpH/scaleFactor )/2 );
          
              matrixChanged = true;
          }
    
          // this is the value we'll use to restrict further scaling anyway... 
          scaleFactor = (scaleFactorW > scaleFactorH) ? scaleFactorW : scaleFactorH;
          
          scaleFactor = (float) (scaleFactor * ( 1.05 + extraScale ) );
          
          if( minZoom>=0 )
          {
              scaleFactor = 1f/minZoom;
          }
  
          
          // Bounds are applied after the fit, and a correction alone is enough to notify
          // listeners.
          if( fixBounds() )
              matrixChanged = true;
          
          
          needsInvalidate = false;     
          if( matrixChanged ) { 
              performMatrixChanged();
          }
          invalidate();
        }
    }
    
    @Override
    protected void onSizeChanged( int w, int h, int ow, int oh )
    {
        if( isInEditMode() ) return;
        
        super.onSizeChanged( w, h, ow, oh );
        // fit to screen!, based on image size that is set
        dispW = w;
        dispH = h;
        
        // Fits only on the first non-empty size, unless alwaysAutoFited asks for a refit on every
        // change.
        if( dispW>0 && dispH>0 )
        if( !isFit || alwaysAutoFited ) {
            isFit = true;
            fitContents();
        }
    }
    
    
    public void getInnerTransformMatrix( Matrix _mat )
    {
        _mat.set( matrix );
    }
    
    
    public void showRect( RectF rect, boolean _debugUseConstantScaleFactor, int bottomPadding )
    {
        // centers the rect in the view, shifted up by bottomPadding
        Matrix dstMatrix = new Matrix();
        
        
        dstMatrix.reset();
        float scaleW = dispW / rect.width();
        float scaleH = dispH / rect.height();
                
        float useScale = scaleW>scaleH ? scaleH : scaleW;
        
        if( !_debugUseConstantScaleFactor )
        {
            // With the flag false, the current zoom is kept and only the rect's centre placement
            // changes.
            useScale = getMatrixScale( matrix );     // keep the current scale factor
        }
        
        
        float contentCenterPointX = (rect.left + rect.right)/2;
        float contentCenterPointY = (rect.top + rect.bottom)/2;
                    
            
        // Pre-operations apply to points in reverse order: move the rect centre to the origin,
        // scale, then move it to the view centre raised by bottomPadding. Example: centre
        // (300,200), scale 2, view 1000x800, padding 100 maps to (500,300).
        dstMatrix.preTranslate( dispW/2f, dispH/2f - bottomPadding );
            
        dstMatrix.preScale( useScale, useScale );
        dstMatrix.preTranslate( -contentCenterPointX, -contentCenterPointY );

        setInnerTransformMatrix( dstMatrix );
    }

    public void bottomShowRect(RectF rect, boolean _debugUseConstantScaleFactor, int bottomPadding)
    {
        Matrix dstMatrix = new Matrix();
        float[] tmpPoint = {rect.centerX(), rect.bottom};

        // Checks where the rect's bottom-centre currently falls in view pixels; the method returns
        // unless it is at or below dispH - bottomPadding.
        matrix.mapPoints(tmpPoint);

        // only move when the rect's bottom is hidden behind the bottom padding
        if(tmpPoint[1] < dispH - bottomPadding)
            return;

        dstMatrix.reset();
        float scaleW = dispW / rect.width();
        float scaleH = dispH / rect.height();

        float useScale = scaleW>scaleH ? scaleH : scaleW;

        if( !_debugUseConstantScaleFactor )
        {
            useScale = getMatrixScale( matrix );     // keep the current scale factor
        }

        float contentCenterPointX = (rect.left + rect.right)/2;
        float contentCenterPointY = (rect.top + rect.bottom)/2;

        dstMatrix.preTranslate( dispW/2f, dispH - bottomPadding );
        dstMatrix.preScale( useScale, useScale );
        // top + height is the rect's bottom, so the bottom-centre lands horizontally centred at
        // the line dispH - bottomPadding.
        dstMatrix.preTranslate( -contentCenterPointX, -(rect.top + rect.height()));

        setInnerTransformMatrix( dstMatrix );
    }

    
    public void setInnerTransformMatrix( Matrix _mat )
    {    
        // Skips notification and redraw when the values already match; otherwise it copies the
        // values, so the caller's matrix is not kept.
        if( !matrix.equals( _mat ) )
        {
            matrix.set( _mat );
            performMatrixChanged();
            invalidate();
        }
    }
    

     
    
    
    @Override
    public void onStarted( TouchMSRGesture src )
    {
            // Saves the matrix at gesture start; each onUpdated rebuilds from it, so move and
            // scale are totals since the start rather than steps.
            if( !initialMatrix.equals( matrix) ) {
               initialMatrix.set( matrix );
               performMatrixChanged();
            }
            
    }
    
    @Override
    public void onUpdated( TouchMSRGesture src, Vector2D move_screen, double scale, double rot, Vector2D scale_center )
    {
        if( !moveEnabled ) return;
        
        matrix.set( initialMatrix );       // base off of the matrix at gesture start
        
        
        // Reads the scale at gesture start, since the matrix was just reset to initialMatrix.
        makeTotVariablesMoreAccurate();
        
        
        // Example: totScale 0.5, scaleFactor 4.1, scale 0.3 gives 0.15, below 0.244, so scale
        // becomes 1/2.05 ≈ 0.488 and the result is exactly 0.244.
        double tmp_totScale = scale * totScale;
        
        if( tmp_totScale < 1.0/scaleFactor) // limit
            scale = 1.0 / (scaleFactor * totScale);  //=> totScale becomes 1/scaleFactor
        
        if( tmp_totScale > maxZoom )
            scale = maxZoom / totScale;
        
        matrix.postScale( (float) scale, (float)(scale), scale_center.x, scale_center.y );
        
        
        // translation
        matrix.postTranslate( move_screen.x, move_screen.y ); 
        
        
        // Clamps the pan after scaling, and re-reads the cache so getZoom reports the new scale.
        fixBounds();  // must be in own matrix.invert() coordinates
        
        
        performMatrixChanged();     
        invalidate(); 
    }

}
