package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gesture detector. Picks up touch gestures on the MapView widget. Single
 * pointer gestures are passed through an Android GestureDetector internally,
 * and all events are converted to map gesture events that are delivered to an
 * OnGestureListener.
 */
@Deprecated
public class MapGestureDetector {

  private int tapTimeout;
  private int doubleTapTimeout;
  // Define a threshold within which we ignore the movement of the two fingers.
  private int touchSlop;

  private MotionEvent previousEvent;
  private final int dragThreshold = 50;
  private float firstPointerX;
  private float firstPointerY;
  private float secondPointerX;
  private float secondPointerY;
  private float pinchCenterX;
  private float pinchCenterY;
  private boolean multiTouch = false;
  private boolean dragging = false;
  private boolean touchDown = false;
  private boolean longPressed = false;
  private MotionEvent firstTapEvent = null;
  private boolean doubleTapping = false;
  private boolean flingEnabled = true;
  private boolean doubleTapDragged = false;
  private boolean longpressDisabled = false;
  private boolean singleTapPending = false;

  private final GestureDetector gestureDetector;
  private final GestureForwarder forwarder = new GestureForwarder();
  final Handler handler = new Handler();

  final OnGestureListener listener;

  private AtomicBoolean pinchStartPending = new AtomicBoolean(false);
  private MotionEvent pinchStartEvent = null;

  /**
   * @param context to create the gesture detector in. The context is used to
   *                retrieve the thresholds (touch slop, timeouts).
   * @param listener the object that will receive and handle the map-specific
   *                gesture events detected in this detector.
   */
  public MapGestureDetector(Context context, OnGestureListener listener) {
    this.gestureDetector = new GestureDetector(context, forwarder, handler);
    this.listener = listener;
    initThresholds(context);
  }

  private void initThresholds(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    this.tapTimeout = ViewConfiguration.getTapTimeout();
    this.doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    // The value is compared against squared pixel distances, not a plain distance. At density 2.0
    // it is (int)(200.5) = 200, so a pointer moving about 14 px already exceeds it.
    this.touchSlop = (int) (100 * density + 0.5f);
  }

  /**
   * detect touch events and convert them to internal map gesture events. This
   * MapGestureDetector will convert the motion event into the appropriate
   * MapGesture where manipulating the map is performed.
   *
   * @param motionevent
   * @return true if this touch is consumed; otherwise false and the event will
   * be handled by the next touch event handler in chain. Always
   * return true for single-pointer down events to enable handling of the
   * following events.
   * @see android.view.View#onTouchEvent(MotionEvent)
   */
  public boolean onTouchEvent(MotionEvent motionevent) {
    // The incoming event is copied, and the copy is what gets kept in previousEvent and
    // pinchStartEvent, so stored events stay valid after the caller recycles the original.
    MotionEvent event = MotionEvent.obtain(motionevent);

    int action = event.getAction();
    int pointerCount = event.getPointerCount();
    boolean eventHandled = false; // whether the event is consumed

    // Handle multi-pointer events. multiTouch is set to true while more than
    // one pointer is down and reset once only one pointer is left.
    if (pointerCount > 1) {
      // A second pointer ends any single-finger drag first, so the listener gets onDragPointerUp
      // before any pinch callback.
      endDrag(event);
      this.multiTouch = true;
      this.singleTapPending = false; // kill pending single-taps.
      eventHandled = handleMultiTouch(action, event);
    } else if (pointerCount == 1 && !multiTouch) {
      eventHandled = handleSingleTouch(action, event);
    }

    // This runs after dispatch, so the event that brings the count down to one is still handled as
    // multi-touch. Only the events after it can reach handleSingleTouch.
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        // reset flag for multi-touch
        releaseMultiTouch(pointerCount);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_2_UP:
        this.touchDown = false;
        releaseMultiTouch(pointerCount);
        break;

      default:
        break;
    }

    return eventHandled;
  }

  /**
   * Fires onDragPointerUp only while a drag is active, then clears the flag so repeated calls do
   * nothing.
   */
  private void endDrag(MotionEvent event) {
    if (this.dragging) {
      this.listener.onDragPointerUp(this.previousEvent, event);
      this.dragging = false;
    }
  }

  /**
   * Reset multiTouch flag when only one pointer is down.
   *
   * @param pointerCount
   */
  private void releaseMultiTouch(int pointerCount) {
    if (pointerCount == 1) {
      this.multiTouch = false;
    }
  }

  /**
   * Tracks the first two pointers. The second-pointer down records the start positions and defers
   * onPinchPointersDown until a move shows the pinch is real. A quick lift without movement
   * becomes a multi-pointer single tap instead.
   */
  private boolean handleMultiTouch(int action, MotionEvent event) {
    boolean eventHandled = false;

    // getX(1) assumes at least two pointers; callers only pass events with pointerCount greater
    // than 1.
    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_2_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        if (event.getPointerCount() > 1) {
          this.firstPointerX = event.getX(0);
          this.firstPointerY = event.getY(0);
          this.secondPointerX = event.getX(1);
          this.secondPointerY = event.getY(1);
          // The centre is truncated to whole pixels. The move check tests it for greater than 0,
          // so a centre with a coordinate below 1 px never starts a pinch.
          this.pinchCenterX = (int) ((firstPointerX + secondPointerX) / 2);
          this.pinchCenterY = (int) ((firstPointerY + secondPointerY) / 2);
          this.pinchStartEvent = event;
          this.pinchStartPending.set(true);
        }
        break;

      // Falls through into the up handling below. Moving previousEvent to pointer 1 first means a
      // later drag continues from the remaining finger.
      case MotionEvent.ACTION_POINTER_UP:
        if (previousEvent != null) {
          previousEvent.setLocation(event.getX(1), event.getY(1));
        }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_2_UP: {
        if (event.getPointerCount() > 1) {
          if (!this.pinchStartPending.get()) {
            eventHandled |= this.listener.onPinchPointersUp(event);
          } else {
            // this multi-pointer-up follows a pinch that has not been started yet.
            // If the pointers were pressed only briefly and did not move beyond the
            // touch slop, report a multi-pointer single tap.
            if (event.getEventTime() - event.getDownTime() < tapTimeout) {
              float d1LastX = firstPointerX - x1;
              float d1LastY = firstPointerY - y1;
              float d2LastX = secondPointerX - x2;
              float d2LastY = secondPointerY - y2;
              float sqrDistance = d1LastX * d1LastX + d1LastY * d1LastY;
              float sqrDistance2 = d2LastX * d2LastX + d2LastY * d2LastY;
              // Despite its name, this is touchSlop itself and not its square. It is compared
              // directly with squared distances.
              float touchSlopSquare = touchSlop;
              if (sqrDistance < touchSlopSquare && sqrDistance2 < touchSlopSquare) {
                this.listener.onMultiPointersSingleTap(event);
              }
            }
          }
          // Zeroing the centre keeps a later move from passing the pinchCenter > 0 test until a
          // new second-pointer down sets the positions again.
          this.firstPointerX = 0;
          this.firstPointerY = 0;
          this.secondPointerX = 0;
          this.secondPointerY = 0;
          this.pinchCenterX = 0;
          this.pinchCenterY = 0;
        }
        this.pinchStartPending.set(false);
        this.pinchStartEvent = null;
        this.touchDown = false;
      }
      break;

      case MotionEvent.ACTION_MOVE:
        float d1LastX = firstPointerX - x1;
        float d1LastY = firstPointerY - y1;
        float d2LastX = secondPointerX - x2;
        float d2LastY = secondPointerY - y2;

        // - check if the point moves are ok for a pinch start.
        // - fire pinch start event if there has been one saved and
        //  the move events last a period of time,
        //  or the distances that the two pointers moved are sufficient.

        if (pinchCenterX > 0 && pinchCenterY > 0 && event.getPointerCount() > 1
            && (event.getEventTime() - event.getDownTime() > 100
            || d1LastX * d1LastX + d1LastY * d1LastY > touchSlop
            || d2LastX * d2LastX + d2LastY * d2LastY > touchSlop)) {

          // start event is fired, if there was one saved when the second pointer
          // down was reported
          if (this.pinchStartPending.getAndSet(false)) {
            this.listener.onPinchPointersDown(this.pinchStartEvent);
          }

          // dispatch the move / scaling after the start event is fired.
          if (!this.pinchStartPending.get()) {
            eventHandled |= this.listener.onPinchPointersMove(event);
          }

        }

        this.previousEvent = event;
        break;

      default:
        break;
    }
    return eventHandled;
  }

  /**
   * Every single-pointer event is also fed to the Android GestureDetector after the map handling.
   * Its callbacks reach the listener through GestureForwarder.
   */
  private boolean handleSingleTouch(int action, MotionEvent event) {
    boolean eventHandled = false;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        this.touchDown = true;
        // Any later multi-touch clears this, so onSingleTapConfirmed reports nothing.
        this.singleTapPending = true;
        this.dragging = false;
        this.previousEvent = event;
        // Always true to let the following events after ACTION_DOWN in the builtin gesture
        // detector and this one be notified.
        eventHandled = true;
        break;

      case MotionEvent.ACTION_UP:
        flingEnabled = true;

        long timeElapsed = event.getEventTime() - event.getDownTime();
        if (this.dragging && !doubleTapping) {
          eventHandled |= this.listener.onDragPointerUp(this.previousEvent, event);
          this.dragging = false;
          this.previousEvent = null;
          // disable the internal fling detector
          if (timeElapsed > doubleTapTimeout) {
            flingEnabled = false;
          } else {
            flingEnabled = true;
          }
        }

        if (longPressed) {
          longPressed = false;
          // user can override this to do nothing
          eventHandled |= listener.onLongPressUp(event);
        }

        break;

      case MotionEvent.ACTION_MOVE:
        // During the second tap of a double tap, movement goes to onDoubleTapDrag instead of
        // panning.
        if (!doubleTapping) {
          eventHandled |= this.listener.onDragPointerMove(this.previousEvent, event);
          this.dragging = true;
        }
        this.previousEvent = event;
        break;

      default:
        break;
    }
    eventHandled |= this.gestureDetector.onTouchEvent(event);
    return eventHandled;
  }

  /**
   * Callbacks for listeners to register and handle the gestures from a
   * MapGestureDetector.
   */
  @Deprecated
  static public interface OnGestureListener {

    public boolean onPinchPointersDown(MotionEvent event);

    public boolean onPinchPointersMove(MotionEvent event);

    public boolean onPinchPointersUp(MotionEvent event);

    public void onMultiPointersSingleTap(MotionEvent up);

    public boolean onSingleTap(MotionEvent point);

    public boolean onDoubleTap(MotionEvent point);

    public void onLongPress(MotionEvent point);

    public boolean onLongPressUp(MotionEvent point);

    public boolean onDragPointerMove(MotionEvent from, MotionEvent to);

    public boolean onDragPointerUp(MotionEvent from, MotionEvent to);

    public boolean onDoubleTapDrag(MotionEvent from, MotionEvent to);

    public boolean onDoubleTapDragUp(MotionEvent up);

    public boolean onFling(MotionEvent previous, MotionEvent current, float velocityX,
        float velocityY);
  }

  /**
   * Receives the events of the internal Android gesture detector and forwards
   * the relevant ones to the map gesture listener.
   */
  class GestureForwarder implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // A long press that fires after a second pointer arrived, or after the finger lifted, is
      // ignored.
      if (!multiTouch && touchDown) {
        // abort the ongoing drag:
        endDrag(e);

        // set flag before the callback so they can reset it if necessary:
        longPressed = true;

        // hand up to callback:
        listener.onLongPress(e);
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent previous, MotionEvent current, float velocityX,
        float velocityY) {
      boolean eventHandled = false;
      // invoke the listener only if fling is enabled:
      if (flingEnabled) {
        eventHandled = listener.onFling(previous, current, velocityX, velocityY);
      }
      return eventHandled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      boolean eventHandled = false;
      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          firstTapEvent = e;
          doubleTapping = true;
          // disable long press so users do not need to release fingers
          // before engaging in dragging
          if (gestureDetector.isLongpressEnabled()) {
            longpressDisabled = true;
            gestureDetector.setIsLongpressEnabled(false);
          }
          break;

        case MotionEvent.ACTION_UP:
          // re-enable the long press so normal use can benefit
          if (longpressDisabled) {
            gestureDetector.setIsLongpressEnabled(true);
            longpressDisabled = false;
          }

          firstTapEvent = null;
          doubleTapping = false;
          if (doubleTapDragged) {
            doubleTapDragged = false;
            eventHandled = listener.onDoubleTapDragUp(e);
          } else {
            // just a regular double tap:
            eventHandled = listener.onDoubleTap(e);
          }
          break;

        case MotionEvent.ACTION_MOVE:
          // firstTapEvent is set on the double-tap DOWN. Moves within 50 ms of it do not count as
          // a drag, so a slightly shaky double tap still zooms in.
          long dt = e.getEventTime() - firstTapEvent.getEventTime();
          if (dt > 50) {
            doubleTapDragged = true;
            listener.onDoubleTapDrag(firstTapEvent, e);
          }
          break;

      }
      return eventHandled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean eventHandled = false;
      // proceed to process the tap only if no other gesture has cancelled it
      // since the pointer went down:
      if (singleTapPending) {
        singleTapPending = false;
        eventHandled = listener.onSingleTap(e);
      }
      return eventHandled;
    }
  }

}
