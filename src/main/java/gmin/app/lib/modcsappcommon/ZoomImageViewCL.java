/*
 * An ImageView that fits its drawable into the view, then lets the user pinch-zoom between minZoom
 * and maxZoom and drag the zoomed image, all through one Matrix drawn with ScaleType.MATRIX.
 * onMeasure sets the fit scale and records the fitted content size. The touch listener feeds every
 * event to the scale detector first, then pans on moves. Both pinch and pan end in fixTranslation,
 * which clamps the matrix translation so the image edges stay in range. A tap that travels less
 * than 3 pixels on each axis is reported as a click.
 */
package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageViewCL extends ImageView {

  Context viewContext;
  ScaleGestureDetector scaleDetector;
  Matrix imageMatrix;

  // touch state for panning
  int touchMode=0;
  PointF lastTouch = new PointF();
  PointF startTouch = new PointF();

  // Size of the displayed image regarding current zoom level
  protected float contentWidth;
  /**
   * Like contentWidth, this holds the fitted size at zoom 1 set by onMeasure; every use multiplies
   * it by currentZoom to get the on-screen size.
   */
  protected float contentHeight;

  // last measured size
  int prevHeight;
  int prevWidth;
  int viewWidth;
  int viewHeight;

  // zoom limits ( 1 means the image fits the view)
  float minZoom=1f;
  float maxZoom=3f;

  /**
   * Scale applied on top of the fit; onScale keeps it within minZoom and maxZoom, and onMeasure
   * refits only while it equals 1.
   */
  float currentZoom=1f;
  /**
   * Scratch buffer reused by fixTranslation to read the 3x3 matrix without allocating on each
   * event.
   */
  float[] matrixValues;


  public ZoomImageViewCL(Context context, AttributeSet atts) {
    super(context, atts);
    init(context);
  }

  private void init(final Context context) {
    // Clickable, so performClick on a short tap reaches any click listener.
    super.setClickable(true);
    viewContext = context;
    scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
    imageMatrix = new Matrix();
    matrixValues = new float[9];
    this.setImageMatrix(imageMatrix);
    // MATRIX scale type makes the view draw with imageMatrix instead of fitting the image itself.
    this.setScaleType(ScaleType.MATRIX);

    this.setOnTouchListener(new OnTouchListener() {

      public boolean onTouch(View v, MotionEvent rawEvent) {

        // Fed first so onScaleBegin can set touchMode to 2 before the MOVE case below checks it,
        // which stops panning during a pinch.
        scaleDetector.onTouchEvent(rawEvent);

        PointF currentPoint = new PointF(rawEvent.getX(), rawEvent.getY());
        int eventType = rawEvent.getAction();

        switch ( eventType) {

        case MotionEvent.ACTION_DOWN:
          lastTouch.set(currentPoint);
          startTouch.set(lastTouch);
          // 1 means drag, 2 means pinch (set by onScaleBegin), 0 means idle.
          touchMode = 1; // drag
          break;

        case MotionEvent.ACTION_UP:
          touchMode = 0;
          // Total travel since ACTION_DOWN: a lift at (102, 51) after a press at (100, 50) gives 2
          // and 1, both under 3, so it counts as a click.
          int xDiff = (int) Math.abs( currentPoint.x - startTouch.x);
          int yDiff = (int) Math.abs( currentPoint.y - startTouch.y);
          if ( xDiff < 3 && yDiff < 3)
            performClick();
          break;

        case MotionEvent.ACTION_POINTER_UP:
          // Lifting a finger here leaves touchMode 0, so the remaining finger doesn't pan until a
          // new ACTION_DOWN.
          touchMode = 0; break;


        case MotionEvent.ACTION_MOVE:
          if ( touchMode == 1 ) {
            // calculate shift
            float xDistance = currentPoint.x - lastTouch.x;
            float yDistance = currentPoint.y - lastTouch.y;
            // The shift is measured from the previous event, not from startTouch, so each move is
            // incremental; an axis where the zoomed image fits gets no shift.
            xDistance = axisShift( xDistance, viewWidth, contentWidth * currentZoom);
            yDistance = axisShift( yDistance, viewHeight, contentHeight * currentZoom);

            imageMatrix.postTranslate(xDistance, yDistance);

            // Applied after the raw shift, so a drag past an edge is pulled back to that edge.
            fixTranslation();
            lastTouch.set( currentPoint.x, currentPoint.y);
          }

          break;
        }

        // The matrix is reapplied and redrawn after every event, and returning true consumes all
        // touches.
        setImageMatrix(imageMatrix);
        invalidate();

        return true;
      }

    });

  }



  // called with every touch move
  float axisShift( float distance, float viewSize, float contentSize) {

    // view dimension bigger: no move on axis
    if ( contentSize <= viewSize )
      distance = 0;

    return distance;
  }

  /**
   * Reads the current translation and shifts it back into range on each axis via
   * overflowCorrection; nothing changes when both are already in range.
   */
  void fixTranslation() {
    imageMatrix.getValues(matrixValues);
    float transX = matrixValues[Matrix.MTRANS_X];
    float transY = matrixValues[Matrix.MTRANS_Y];

    float fixTransX = overflowCorrection(transX, viewWidth, contentWidth * currentZoom);
    float fixTransY = overflowCorrection(transY, viewHeight, contentHeight * currentZoom);

    if (fixTransX != 0 || fixTransY != 0)
      imageMatrix.postTranslate(fixTransX, fixTransY);
  }


  /**
   * Returns the extra translation that brings diff into range: [viewSize - contentSize, 0] when
   * the image is larger, so no gap shows at an edge, or [0, viewSize - contentSize] when it is
   * smaller. Example: view 1000 and content 1500 give range [-500, 0]; diff -600 returns 100, diff
   * 20 returns -20, diff -300 returns 0.
   */
  float overflowCorrection( float diff, float viewSize, float contentSize) {

    float minimDiff = (viewSize - contentSize);
    float maximDiff = 0;

    // content size is smaller (zooom out ): dont move, keep centered
    if ( contentSize <= viewSize ) {
      maximDiff = minimDiff;
      minimDiff = 0;
    }

    if ( diff < minimDiff )
      diff = -diff + minimDiff;
    else
    if ( diff > maximDiff )
      diff = -diff + maximDiff;
    else
      diff = 0;

    return diff;
  }


  private class ZoomScaleListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public boolean onScaleBegin(ScaleGestureDetector gesture) {
      // Marks a pinch so ACTION_MOVE stops panning until the next ACTION_DOWN.
      touchMode = 2;
      return true;
    }

    public boolean onScale(ScaleGestureDetector gesture) {
      float gestureScale = gesture.getScaleFactor();
      float prevZoom = currentZoom;

      currentZoom *= gestureScale;
      // correction
      if ( currentZoom > maxZoom ) {
        currentZoom = maxZoom;
        // gestureScale is recomputed so the matrix reaches exactly the clamped zoom: prevZoom 2.8
        // times factor 1.2 gives 3.36, clamped to 3, so the matrix scales by 3 / 2.8, about 1.071.
        gestureScale = maxZoom / prevZoom;
      }
      else if ( currentZoom < minZoom ) {
        currentZoom = minZoom;
        gestureScale = minZoom / prevZoom;
      }

      // zooming outgoing, full view size (trick - snap)

      if ( contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight )
        imageMatrix.postScale(gestureScale, gestureScale, viewWidth / 2, viewHeight / 2);
      else {
        // Only when the zoomed image is larger on both axes does it scale around the fingers'
        // focus point.
        imageMatrix.postScale(gestureScale, gestureScale, gesture.getFocusX(), gesture.getFocusY());
      }

      // Scaling around a point also moves the translation, so it is clamped again.
      fixTranslation();
      return true;
    }
  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure( widthMeasureSpec, heightMeasureSpec);

    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    viewHeight = MeasureSpec.getSize(heightMeasureSpec);

    if(  (prevHeight != viewWidth || prevHeight != viewHeight) && viewWidth != 0 && viewHeight != 0 ) {

      prevHeight = viewHeight;
      prevWidth = viewWidth;

      // Refits only at zoom 1, so a size change while zoomed keeps the user's matrix and only
      // clamps it.
      if ( currentZoom == 1 ) {
        // fit the image into the view
        Drawable drawable = getDrawable();
        // Without a drawable or an intrinsic size, the method returns before fixTranslation and
        // leaves the matrix untouched.
        if ( drawable != null && drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0) {
          int drawableWidth = drawable.getIntrinsicWidth();
          int drawableHeight = drawable.getIntrinsicHeight();
          float scaleX = (float) viewWidth / (float) drawableWidth;
          float scaleY = (float) viewHeight / (float) drawableHeight;
          // Taking the smaller ratio makes the whole image fit: view 1080x1920 and drawable
          // 2000x1000 give scaleX 0.54 and scaleY 1.92, so scale 0.54 and a 1080x540 image.
          float scale = Math.min(scaleX, scaleY);

          // center the image
          imageMatrix.setScale(scale, scale);
          float redundantYSpace = (float) viewHeight - (scale * (float) drawableHeight);
          float redundantXSpace = (float) viewWidth  - (scale * (float) drawableWidth);
          // Half the leftover space on each side centers the image: in the example (1920 - 540) /
          // 2 = 690 pixels above and below, and 0 at the sides.
          redundantYSpace /= (float) 2;
          redundantXSpace /= (float) 2;
          imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

          // Equals the scaled drawable size, 1080x540 in the example.
          contentWidth = viewWidth - 2 * redundantXSpace;
          contentHeight = viewHeight - 2 * redundantYSpace;
          setImageMatrix(imageMatrix);
        }
        else
          return;
      }
      fixTranslation();
    }

  }


  /**
   * Only changes the bound for later pinches; a currentZoom already above it stays until the next
   * scale event clamps it.
   */
  public void setMaxZoom(float val) {
    maxZoom = val;
  }

}
