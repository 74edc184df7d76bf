/*
 * A ViewAnimator that turns touch gestures into child switches with horizontal slide animations,
 * and hands taps and presses to optional listeners. Every touch event goes through onTouchEvent
 * into one GestureDetector. Fling and scroll callbacks call slideByOffset, which picks a pair of
 * animations by direction and calls showNext or showPrevious. Those overrides, like
 * notifyViewChange, then call the view-change listener. Listener fields are set through setters at
 * any time and are read only when an event arrives.
 */
package com.esri.core.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class ViewGallery extends ViewAnimator {

    /**
     * Length in milliseconds of every slide animation built by the four factory methods.
     */
    private static final long ANIMATION_DURATION = 250;

    private OnViewChangeListener viewChangeListener;
    /**
     * Package-visible listener fields are read by the gesture callbacks at event time. Each is
     * null until set, and a null listener makes its gesture do nothing.
     */
    OnEventListener longPressListener;

    public void setOnLongPressListener(OnEventListener listener) {
        longPressListener = listener;
    }

    OnEventListener showPressListener;

    public void setOnShowPressListener(OnEventListener listener) {
        showPressListener = listener;
    }

    OnEventListener singleTapListener;

    public void setOnSingleTapListener(OnEventListener listener) {
        singleTapListener = listener;
    }

    OnEventListener doubleTapListener;

    public void setOnDoubleTapListener(OnEventListener listener) {
        doubleTapListener = listener;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }

    /**
     * Built during field initialization, before either constructor body runs. Because the
     * callbacks read the listener fields lazily, setters may be called before or after this point.
     */
    protected GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent e) {
                    if (longPressListener != null)
                        longPressListener.execute(e);
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    if (showPressListener != null)
                        showPressListener.execute(e);
                }

                // The listener's result is returned as the detector's handled flag. With no
                // listener the double tap is reported as unhandled.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapListener != null)
                        return doubleTapListener.execute(e);

                    return false;
                }

                // The detector fires this only once it knows no second tap follows, so a double
                // tap never also reaches the single-tap listener.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (singleTapListener != null)
                        return singleTapListener.execute(e);

                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    // do nothing if there are no views to swap
                    if (getChildCount() < 2)
                        return false;

                    // The offset is the total horizontal travel from the last event back to the
                    // first of the fling, matching the sign convention of the scroll distance.
                    return slideByOffset(e1.getX() - e2.getX());
                }

                // distanceX is the travel since the previous scroll event, positive when the
                // finger moves left. A step of 12 slides, while a step of 5 slides nothing but the
                // event still counts as consumed.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {

                    // do nothing if there are no views to swap
                    if (getChildCount() < 2)
                        return false;

                    // only slide once the scroll passes a small threshold
                    if (distanceX > 10.0f || distanceX < -10.0f)
                        slideByOffset(distanceX);

                    return true;
                }

                // A positive offset means the finger moved left, so the next child slides in from
                // the right. Zero or negative shows the previous child. Example: a fling from
                // x=300 to x=100 gives 300-100=200 and calls showNext.
                private boolean slideByOffset(float offset) {
                    // Before the first slide both animations are null. After that both must have
                    // ended, so gestures that arrive during a running slide are dropped rather
                    // than queued.
                    boolean animationFinished = getInAnimation() == null || getOutAnimation() == null || ((getInAnimation().hasEnded() && getOutAnimation().hasEnded()));

                    // only move if the animations haven't been started or are
                    // finished
                    if (animationFinished) {
                        if (offset > 0) {
                            setInAnimation(createSlideInFromRightAnimation());
                            setOutAnimation(createSlideOutToLeftAnimation());
                            showNext();
                        } else {
                            setInAnimation(createSlideInFromLeftAnimation());
                            setOutAnimation(createSlideOutToRightAnimation());
                            showPrevious();
                        }
                    }

                    // Returns true even when the slide was skipped, so the gesture still counts as
                    // consumed.
                    return true;
                }

                // Returning true on the down event keeps the rest of the gesture flowing to this
                // view. Without it no scroll, fling or tap would be detected.
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            });

    public ViewGallery(Context context) {
        super(context);
    }

    public ViewGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A RELATIVE_TO_PARENT value of 1.0 is one full parent width to the right. The incoming child
     * moves from there to its resting place, speeding up as it goes.
     */
    Animation createSlideInFromRightAnimation() {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, // fromXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Paired with the slide-in from the right: the outgoing child leaves one parent width to the
     * left.
     */
    Animation createSlideOutToLeftAnimation() {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, // toXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Mirror images of the two animations above, used when the gesture moves to the previous
     * child.
     */
    Animation createSlideInFromLeftAnimation() {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, // fromXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    Animation createSlideOutToRightAnimation() {
        Animation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, // toXDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned directly, so the onDown result decides whether this
        // view keeps receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void showNext() {
        // The listener runs after the switch, so it sees the new displayed child. Direct calls
        // from code notify it too, not only gestures.
        super.showNext();
        if (viewChangeListener != null)
            viewChangeListener.execute();
    }

    @Override
    public void showPrevious() {
        super.showPrevious();
        if (viewChangeListener != null)
            viewChangeListener.execute();
    }

    /**
     * Runs the view-change listener without switching the displayed child.
     */
    public void notifyViewChange() {
        if (viewChangeListener != null)
            viewChangeListener.execute();
    }

    /**
     * For double and single taps the returned flag becomes the detector's handled result. For long
     * press and show press it is ignored.
     */
    public interface OnEventListener {
        boolean execute(MotionEvent e);
    }

    /**
     * Every caller in this class ignores the returned value.
     */
    public interface OnViewChangeListener {
        boolean execute();
    }
}
