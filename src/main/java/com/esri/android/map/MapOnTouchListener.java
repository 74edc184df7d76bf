package com.esri.android.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.Timer;
import java.util.TimerTask;

/*
 * The MapOnTouchListener class handles pan, zoom and map clicks. It is an
 * implementation of the OnTouchListener interface and transforms the touch
 * gestures into pan, fling, pinch, and double-tap gestures.
 */
public class MapOnTouchListener implements View.OnTouchListener, MapGestureDetector.OnGestureListener {

  // previous positions of the two pinch pointers
  private float prevX0 = Float.NaN, prevY0 = Float.NaN;
  private float prevX1, prevY1;
  // last rotation degree
  private double prevAngle = Double.NaN;
  // initial rotation degree when two fingers are down.
  private double pinchAngle;
  // in radian
  private double pinchAngleRad = Double.NaN;
  // distance of two finger.
  private float prevPinchDistance = Float.NaN;
  // set once the current pinch has been classified as zoom or rotation
  private boolean rotationStarted = false;
  // true if the current pinch is a zoom rather than a rotation
  private boolean zooming = false;

  // scale factor applied by the one-finger zoom timer.
  private float scaleFactor = 1;
  // set when a one-finger zoom has started, so its drag-up is not handled as a double tap
  private boolean zoomStarted = false;
  private boolean oneFingerZooming = false;
  // change to detect horizontal or vertical movement
  static public final int SENSITIVITY_TOLERANCE_INPIXEL = 5;
  // change to set the slope of the two fingers
  static public final int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;

  // clamping range of the vertical drag fraction for one-finger zooming
  private static final float MIN_SCALE_DELTA = -0.25f;
  private static final float MAX_SCALE_DELTA = 0.25f;

  //pan parameters
  private int edgeMargin = 70;
  private int panDivisor = 150;
  private float screenWidth;
  private float screenHeight;

  // set when the callout was hidden for a gesture and has to be shown again
  // at the end of it.
  private boolean calloutHidden = false;

  // Gesture detector for detecting different gestures on the map.
  private final MapGestureDetector gestureDetector;

  private final MapView mapView;

  // the callout is being dragged (participate in the current gesture)
  private boolean calloutDragging;
  
  private boolean panning = false;

  /**
   * Constructs a Map onTouchListener object.
   * 
   * @param context
   *          The context of a mapView
   * @param mapView
   *          The MapView with which to associate this MapOnTouchListener.
   * 
   */
  public MapOnTouchListener(Context context, MapView mapView) {
    super();
    this.gestureDetector = new MapGestureDetector(context, this);
    this.mapView = mapView;
    initScreenSize(context);
  }
  
  private void initScreenSize(Context context){
    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    manager.getDefaultDisplay().getMetrics(metrics);
    screenHeight = (float) manager.getDefaultDisplay().getHeight();
    screenWidth = (float)manager.getDefaultDisplay().getWidth();
  
    // Only exactly xhigh density doubles the margin, from 70 to 140 px. Other high densities keep
    // 70.
    if(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH){
     edgeMargin = 2*edgeMargin;
    }
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent point) {
    return this.gestureDetector.onTouchEvent(point);
  }

  @Override
  public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
    mapView.setMapSurfaceFlag(true);
    // Non-short-circuit &, with the same result as &&. While the magnifier is panning, the surface
    // follows the finger. Near a screen edge the map centre also shifts by 1/150 of the extent per
    // move.
    if(mapView.showMagnifierOnLongPress&panning){
       mapView.panSurface(to.getX(), to.getY());
       if(mapView.allowMagnifierToPanMap){
         Point currentPoint = mapView.getCenter();
         Envelope envelope= new Envelope();
         mapView.getExtent().queryEnvelope(envelope);
         double panXOffset =envelope.getWidth()/panDivisor;
         double panYOffset =envelope.getHeight()/panDivisor;
         // Right edge keeps a positive X offset, left edge negates it. In Y, the bottom edge
         // negates it and the top keeps it, because screen Y grows downward while map Y grows
         // upward.
         if(screenWidth - to.getX() < edgeMargin){
           //do nothing
         }else if(to.getX() < edgeMargin){
           panXOffset = -panXOffset;
         }else {
           panXOffset = 0;
         }
         if(screenHeight - to.getY() < edgeMargin){
           panYOffset = -panYOffset;
         }else if(to.getY() < edgeMargin){
          //do nothing
         }else {
           panYOffset = 0;
         }
         if(panXOffset != 0 || panYOffset != 0){
         Point panPoint= new Point(currentPoint.getX()+panXOffset, currentPoint.getY()+panYOffset);
         mapView.centerAt(panPoint,false);
         }
        }
    }
    else if (this.calloutDragging) {
      CalloutPopupWindow.onDragPointerMove(mapView, to);
    } else {
      mapView.panByPointer(from.getX(), from.getY(), to.getX(), to.getY(), false);
    }

    return true;
  }

  @Override
  public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
    mapView.setMapSurfaceFlag(false);
    if(mapView.showMagnifierOnLongPress&&panning){
      mapView.resetSurfaceState();
      panning = false;
    }
    else if (this.calloutDragging) {
      CalloutPopupWindow.onDragPointerUp(mapView, to);
      this.calloutDragging = false;
    } else {
      if (mapView.panListener == null) {
        mapView.panByPointer(from.getX(), from.getY(), to.getX(), to.getY(), true);
      } else {
        // The pan listener wraps the final pan: pre before, post after.
        mapView.panListener.prePointerUp(from.getX(), from.getY(), to.getX(), to.getY());
        mapView.panByPointer(from.getX(), from.getY(), to.getX(), to.getY(), true);
        mapView.panListener.postPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
      }
    }
    return true;
  }



  /**
   * Hide the callout and record the initial positions, angle and distance of
   * the two fingers.
   * 
   * @param event
   */
  @Override
  public boolean onPinchPointersDown(MotionEvent event) {
    hideCallout();
    float x0 = event.getX(0);
    float y0 = event.getY(0);
    float x1 = event.getX(1);
    float y1 = event.getY(1);
    mapView.onPinchDown(x0, y0, x1, y1);
    mapView.setMapSurfaceFlag(true);
    prevAngle = Double.NaN;
    prevPinchDistance = Float.NaN;
    prevX0 = event.getX(0);
    prevY0 = event.getY(0);
    prevX1 = event.getX(1);
    prevY1 = event.getY(1);
    // atan2 gives the finger-line angle in (-180, 180] degrees. It is the reference for
    // classifying the gesture as zoom or rotation.
    pinchAngleRad = Math.atan2((prevY1 - prevY0), (prevX1 - prevX0));
    rotationStarted  = false;
    pinchAngle = Math.toDegrees(pinchAngleRad);
    prevAngle = pinchAngle;
    prevPinchDistance = (float) Math.sqrt((prevY1 - prevY0) * (prevY1 - prevY0) + (prevX1 - prevX0)
        * (prevX1 - prevX0));
    return true;
  }

  /**
   * Classify the pinch as zoom or rotation and pass the scale and rotation
   * changes on to the map.
   */
  @Override
  public boolean onPinchPointersMove(MotionEvent event) {
    float x0 = event.getX(0);
    float y0 = event.getY(0);
    float x1 = event.getX(1);
    float y1 = event.getY(1);
    // Classification runs on moves until detectZoom sets rotationStarted, and is then fixed for
    // the rest of the pinch. Until then, no pinch move reaches the map. Only the reference angle
    // and distance are refreshed.
    if(!rotationStarted)
      zooming = detectZoom(x0, y0, x1, y1);
    prevX0 = x0;
    prevY0 = y0;
    prevX1 = x1;
    prevY1 = y1;
    if (rotationStarted) {
      double angleDelta = 0;
      if (!zooming) {
        angleDelta = computeAngleDelta(x0, y0, x1, y1);
      }
      // A ratio against the previous move, not against the pinch start. A distance going from 200
      // to 220 px gives 1.1.
      float scaleFactor = computeScaleDelta(x0, y0, x1, y1);
      mapView.onPinchMove(x0, y0, x1, y1, scaleFactor, angleDelta, !zooming);
    } else {
      pinchAngle = Math.toDegrees(Math.atan2((prevY1 - prevY0), (prevX1 - prevX0)));
      prevAngle = pinchAngle;
      prevPinchDistance = (float) Math.sqrt((prevY1 - prevY0) * (prevY1 - prevY0)
          + (prevX1 - prevX0) * (prevX1 - prevX0));
    }
    return true;
  }

  @Override
  public boolean onPinchPointersUp(MotionEvent event) {

    mapView.setMapSurfaceFlag(false);

    float x0 = event.getX(0);
    float y0 = event.getY(0);
    float x1 = event.getX(1);
    float y1 = event.getY(1);
    float scaleFactor = computeScaleDelta(x0, y0, x1, y1);
    // scale in pinchupevent
    mapView.onPinchUp(x0, y0, x1, y1, scaleFactor);
    this.prevPinchDistance = Float.NaN;
    this.prevAngle = Double.NaN;
    CalloutPopupWindow.refreshAll(mapView);

    showCallout();
    if(mapView.showMagnifierOnLongPress){
      mapView.resetSurfaceState();
      panning = false;
    }
    return true;
  }

  /*
   * detect if the two finger exceeds the zoom tolerance.
   */
  private boolean detectZoom(float x0, float y0, float x1, float y1) {
    // Below 5 px of movement for both fingers, classification is postponed.
    int dFirst = (int) (Math.sqrt((y0 - prevY0) * (y0 - prevY0) + (x0 - prevX0) * (x0 - prevX0)));
    int dSecond = (int) (Math.sqrt((y1 - prevY1) * (y1 - prevY1) + (x1 - prevX1) * (x1 - prevX1)));
    if (dFirst < SENSITIVITY_TOLERANCE_INPIXEL && dSecond < SENSITIVITY_TOLERANCE_INPIXEL) {
      return false;
    }
    // Angles are folded into [0, 180) so that opposite directions along the same line compare
    // equal. Fingers moving apart along their own line then count as zoom.
    double newAngle0 = Math.toDegrees(Math.atan2((y0 - prevY0), (x0 - prevX0)));
    if (newAngle0 < 0) {
      newAngle0 += 180;
    }
    double newAngle1 = Math.toDegrees(Math.atan2((y1 - prevY1), (x1 - prevX1)));
    if (newAngle1 < 0) {
      newAngle1 += 180;
    }
    if (pinchAngle < 0) {
      pinchAngle = pinchAngle + 180;
    }
    // A still finger with the other moving within 60 degrees of the finger line counts as zoom.
    // Any other movement over the threshold still decides, as rotation.
    if (dFirst == 0
        && Math.abs(newAngle1 - pinchAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
      rotationStarted = true;
      return true;
    } else if (dSecond == 0
        && Math.abs(newAngle0 - pinchAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
      rotationStarted = true;
      return true;
    } else if (Math.abs(newAngle1 - pinchAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE
        && Math.abs(newAngle0 - pinchAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE) {
      rotationStarted = true;
      return true;
    } else {
      rotationStarted = true;
      return false;
    }
  }

  /*
   * compute the pinch rotate angle
   */
  private double computeAngleDelta(float x0, float y0, float x1, float y1) {
    double angleDelta = 0;
    double newAngle = Math.toDegrees(Math.atan2((y1 - y0), (x1 - x0)));
    // NaN marks the first sample after a pinch start or end. It yields a zero delta.
    if (!Double.isNaN(this.prevAngle)) {
      angleDelta = this.prevAngle - newAngle;
    }
    this.prevAngle = newAngle;
    return angleDelta;
  }

  /*
   * compute the pinch scale factor
   */
  private float computeScaleDelta(float x0, float y0, float x1, float y1) {
    float dx = Math.abs(x1 - x0);
    float dy = Math.abs(y1 - y0);

    float scaleDelta;
    float newDist = (float) Math.sqrt(dx * dx + dy * dy);
    if (!Float.isNaN(this.prevPinchDistance)) {
      scaleDelta = newDist / this.prevPinchDistance;
    } else {
      scaleDelta = 1;
    }
    this.prevPinchDistance = newDist;
    return scaleDelta;
  }

  @Override
  // note that point is the final event from the current double tap, which
  // happens when the surface is released from a double tap or drag gesture.
  public boolean onDoubleTap(MotionEvent point) {
    mapView.setMapSurfaceFlag(false);
    mapView.zoomInAt(point.getX(), point.getY(), true);
    return true;
  }

  @Override
  public void onMultiPointersSingleTap(MotionEvent event) {
    mapView.setMapSurfaceFlag(false);
    mapView.zoomout();
  }

  /**
   * A long press is first offered to the map's long-press listener. If that
   * does not consume it, the magnifier is shown if enabled, otherwise a
   * callout under the point may start to be dragged.
   */
  @Override
  public void onLongPress(MotionEvent point) {
    // by default, no callout is down yet
    this.calloutDragging = false;

    // a callback method for user-customized long presses
    if (mapView.longPressListener == null
        || !mapView.longPressListener.onLongPress(point.getX(), point.getY())) {
      if (mapView.showMagnifierOnLongPress) {
        panning = true;
        mapView.panSurface(point.getX(), point.getY());
      } else if (CalloutPopupWindow.onLongPress(point)) {
        this.calloutDragging = true;
      }
    }
  }

  @Override
  public boolean onLongPressUp(MotionEvent point) {
    if (mapView.showMagnifierOnLongPress) {
      mapView.resetSurfaceState();
      panning = false;
    }
    return true;
  }

  /**
   * Forwards a single tap to the map's single-tap listener, if there is one.
   */
  @Override
  public boolean onSingleTap(MotionEvent point) {
    if(mapView.singleTapListener!=null)
     mapView.singleTapListener.onSingleTap(point.getX(), point.getY());
    return true;
  }

  /**
   * Flings the map.
   */
  @Override
  public boolean onFling(MotionEvent from, MotionEvent to, final float velocityX, final float velocityY) {
    mapView.setMapSurfaceFlag(false);
    mapView.onFling(from, to, velocityX, velocityY,true);
    return true;
  }

  /**
   * Zooms the map continuously while the second tap of a double tap is dragged
   * vertically, if one-finger zoom is allowed.
   */
  @Override
  public boolean onDoubleTapDrag(MotionEvent from, MotionEvent to) {

    if (mapView != null && mapView.isAllowOneFingerZoom()) {
      float y1 = from.getY(0);
      float y2 = to.getY(0);

      //vertical percentage of screen height:
      float deltaY = (y2 - y1) / screenHeight;

      if (Math.abs(deltaY)> 0.02f) {

        //clamp scale-change:
        deltaY = clamp(deltaY, MIN_SCALE_DELTA, MAX_SCALE_DELTA);

        //linear zoom-change, suitable for task timer:
        scaleFactor = 1 + deltaY / 10;

        if (!oneFingerZooming) {
          oneFingerZooming = true;
          zoomStarted = true;
          hideCallout();
          this.mapView.setMapSurfaceFlag(true);

          if(zoomTimer == null)
           zoomTimer = new Timer();
          // One task applies the current scaleFactor about every 16 ms. Later drag events only
          // update scaleFactor, and the task keeps running while the finger holds still.
          zoomTimer.schedule(new ZoomTask(), 0, 16);
        }
      } else {
        // Returning within 2 % of the start stops the zoom. oneFingerZooming is cleared, so moving
        // further away again starts a new timer.
        stopOneFingerZoom();
      }
    }

    return false;
  }

  /**
   * Ends the one-finger zoom. If no zoom was started, the gesture is handled
   * as a regular double tap.
   */
  @Override
  public boolean onDoubleTapDragUp(MotionEvent up) {
    stopOneFingerZoom();
    // Only a drag that never zoomed falls back to a double-tap zoom-in.
    if (zoomStarted) {
      zoomStarted = false;
      return true;
    }
    return onDoubleTap(up);
  }

  /*
   * Clamps the given value to be in the range between the given minimum and maximum values.
   *
   */
  private float clamp(float value, float minValue, float maxValue) {
    if (value < minValue)
      return minValue;
    else if (value > maxValue)
      return maxValue;
    else
      return value;
  }
  Timer zoomTimer;
  /*
  Timer task that applies the current one-finger zoom scale factor to the map:
  */
  private class ZoomTask extends TimerTask {
    @Override
    public void run() {
      mapView.zoomAroundCenter(scaleFactor);
    }
  }

  /**
   * Timer.cancel cannot be undone, so the timer is dropped and recreated for the next zoom.
   */
  private void stopOneFingerZoom() {
    if (zoomTimer != null) {
      zoomTimer.cancel();
      zoomTimer = null;
    }
    oneFingerZooming = false;
    mapView.setMapSurfaceFlag(false);
    showCallout();
  }
  /**
   *  Hide Callout when zooming/pinching a map
   */
  private void hideCallout(){
    // calloutHidden makes showCallout restore only a callout this class hid itself.
    if(this.mapView.getCallout().isShowing()){
      this.mapView.getCallout().hide();
      this.calloutHidden = true;
    }
  }

  /**
   * Show Callout when zooming/pinching ends
   */
  private void showCallout(){
    if(this.calloutHidden){
      this.mapView.getCallout().show();
      this.calloutHidden = false;
    }
  }

}
