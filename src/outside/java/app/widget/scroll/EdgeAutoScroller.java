/*
 * Scrolls a list while a touch stays in a band near an edge of the touched view, faster the closer
 * it is to the edge. Each down or move event turns the touch position into a per-axis velocity
 * stored in the shared state object. When no scroll is running and the list can still move that
 * way, it runs the scroll runnable at once or posts it after the tap timeout. Up and cancel call
 * updateScroll. Arrays use index 0 for horizontal and 1 for vertical, and onTouch does nothing
 * while enabled is false, its default.
 */
package app.widget.scroll;

import J.K_2;

import M.a_2;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import j.m0_2;

import java.util.WeakHashMap;

public final class EdgeAutoScroller implements View.OnTouchListener {
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public A1.c scrollRunnable;
    public boolean startDelayed;
    public boolean animating;
    public boolean pressed;
    public boolean scrolling;
    public boolean enabled;
    public final a_2 scrollState;
    public final AccelerateInterpolator interpolator;
    public final float[] edgeRatio;
    public final float[] maxScroll;
    public final float[] acceleration;
    public final float[] minVelocity;
    public final float[] maxVelocity;
    public final m0_2 target;
    public final int edgeMode;
    public final int delay;
    public final m0_2 symbolList;

    public final boolean canScrollInDirection() {
        a_2 state = this.scrollState;
        float vertical = state.d;
        // The sign of the vertical velocity gives the direction; a velocity of 0 gives 0/0, NaN,
        // which casts to 0 and returns false.
        int direction = (int) (vertical / Math.abs(vertical));
        if (direction == 0) {
            return false;
        }
        m0_2 symbolList = this.symbolList;
        int count = symbolList.getCount();
        if (count == 0) {
            return false;
        }
        int childCount = symbolList.getChildCount();
        int firstVisiblePosition = symbolList.getFirstVisiblePosition();
        if (direction > 0) {
            // Downward is possible while items lie past the last visible one or the last child
            // extends below the list; upward while items precede the first or the first child
            // starts above the top.
            if (firstVisiblePosition + childCount < count || symbolList.getChildAt(childCount - 1).getBottom() > symbolList.getHeight()) {
                return true;
            }
        } else if (direction < 0 && (firstVisiblePosition > 0 || symbolList.getChildAt(0).getTop() < 0)) {
            return true;
        }
        return false;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.enabled) {
            int actionMasked = motionEvent.getActionMasked();
            // Masked actions 0 to 3 are down, up, move and cancel. Down resets the gesture flags
            // and then computes velocity like a move, and onTouch always returns false so the view
            // still handles the event.
            if (actionMasked != 0) {
                if (actionMasked == 1) {
                    updateScroll();
                    return false;
                }
                if (actionMasked != 2) {
                    if (actionMasked != 3) {
                        return false;
                    }
                    updateScroll();
                    return false;
                }
            } else {
                this.pressed = true;
                this.startDelayed = false;
            }
            View target = this.target;
            float horizontal = computeVelocity(motionEvent.getX(), view.getWidth(), target.getWidth(), 0);
            float vertical = computeVelocity(motionEvent.getY(), view.getHeight(), target.getHeight(), 1);
            a_2 state = this.scrollState;
            state.c = horizontal;
            state.d = vertical;
            if (!this.scrolling && canScrollInDirection()) {
                if (this.scrollRunnable == null) {
                    this.scrollRunnable = new A1.c(5, this);
                }
                this.scrolling = true;
                this.animating = true;
                // startDelayed becomes true after the first start, so restarts later in the same
                // gesture run at once; a new down clears it, so each gesture waits the tap timeout
                // before its first scroll.
                if (this.startDelayed || this.delay <= 0) {
                    this.scrollRunnable.run();
                } else {
                    WeakHashMap weakHashMap = K_2.a;
                    target.postOnAnimationDelayed(this.scrollRunnable, this.delay);
                }
                this.startDelayed = true;
            }
        }
        return false;
    }

    public final void updateScroll() {
        // While animating is set, ending the touch only clears scrolling. Otherwise i gets the
        // time since e, floored at 0 and capped at b.
        if (this.animating) {
            this.scrolling = false;
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        a_2 state = this.scrollState;
        int elapsed = (int) (now - state.e);
        int duration = state.b;
        if (elapsed <= duration) {
            if (elapsed < 0) {
                elapsed = 0;
            }
            duration = elapsed;
        }
        state.i = duration;
        state.h = state.a(now);
        state.g = now;
    }

    public EdgeAutoScroller(m0_2 target) {
        a_2 state = new a_2();
        state.e = Long.MIN_VALUE;
        state.g = -1L;
        state.f = 0L;
        this.scrollState = state;
        this.interpolator = new AccelerateInterpolator();
        float[] ratios = new float[2];
        this.edgeRatio = ratios;
        float[] maxEdges = new float[2];
        this.maxScroll = maxEdges;
        float[] accelerations = new float[2];
        this.acceleration = accelerations;
        float[] minVelocities = new float[2];
        this.minVelocity = minVelocities;
        float[] maxVelocities = new float[2];
        this.maxVelocity = maxVelocities;
        this.target = target;
        // Speeds are in pixels per millisecond: at density 2 the maximum is (int)3150.5 / 1000 =
        // 3.15 and the minimum 630 / 1000 = 0.63.
        int maxPixels = (int) ((1575 * Resources.getSystem().getDisplayMetrics().density) + 0.5f);
        maxVelocities[0] = maxPixels / 1000.0f;
        maxVelocities[1] = maxPixels / 1000.0f;
        int minPixels = (int) ((315 * Resources.getSystem().getDisplayMetrics().density) + 0.5f);
        minVelocities[0] = minPixels / 1000.0f;
        minVelocities[1] = minPixels / 1000.0f;
        this.edgeMode = 1;
        maxEdges[0] = Float.MAX_VALUE;
        maxEdges[1] = Float.MAX_VALUE;
        // The edge band is 20% of the view's size on each axis, with no upper bound from
        // maxScroll.
        ratios[0] = 0.2f;
        ratios[1] = 0.2f;
        accelerations[0] = 0.001f;
        accelerations[1] = 0.001f;
        this.delay = tapTimeout;
        state.a = 500;
        state.b = 500;
        this.symbolList = target;
    }

    public final float computeEdgeValue(float distance, float edgeSize) {
        if (!(edgeSize == 0.0f)) {
            int mode = this.edgeMode;
            if (mode != 0 && mode != 1) {
                if (mode != 2 || distance >= 0.0f) {
                    return 0.0f;
                }
                return distance / (-edgeSize);
            }
            // In modes 0 and 1 the value falls linearly from 1 at the edge to 0 at the band's
            // inner boundary. A touch beyond the edge gives 1 only in mode 1 while scrolling, so a
            // running scroll keeps full strength.
            if (distance < edgeSize) {
                if (distance >= 0.0f) {
                    return 1.0f - (distance / edgeSize);
                }
                if (this.scrolling && mode == 1) {
                    return 1.0f;
                }
            }
        }
        return 0.0f;
    }

    public static float clamp(float value, float min, float max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public final float computeVelocity(float position, float size, float targetSize, int direction) {
        float relativeEdge = this.edgeRatio[direction] * size;
        float maxEdge = this.maxScroll[direction];
        float edgeSize = clamp(relativeEdge, 0.0f, maxEdge);
        float startValue = computeEdgeValue(position, edgeSize);
        // Subtracting the start-edge value from the end-edge value makes the sign pick the
        // direction. With size 1000 and a 200 band, y 50 gives 0 - 0.75 = -0.75, which the
        // interpolator squares to 0.5625.
        float strength = computeEdgeValue(size - position, edgeSize) - startValue;
        float interpolated = 0.0f;
        AccelerateInterpolator accelerateInterpolator = this.interpolator;
        if (strength < 0.0f) {
            interpolated = -accelerateInterpolator.getInterpolation(-strength);
            interpolated = clamp(interpolated, -1.0f, 1.0f);
        } else if (strength > 0.0f) {
            interpolated = accelerateInterpolator.getInterpolation(strength);
            interpolated = clamp(interpolated, -1.0f, 1.0f);
        }
        if (interpolated == 0.0f) {
            return 0.0f;
        }
        // Velocity scales with the target's size and is clamped by magnitude: a 1000 target gives
        // 0.001 * 1000 * 0.5625 = 0.5625, raised to the 0.63 minimum at density 2 and negated to
        // -0.63.
        float velocity = this.acceleration[direction] * targetSize;
        float min = this.minVelocity[direction];
        float max = this.maxVelocity[direction];
        return interpolated > 0.0f ? clamp(velocity * interpolated, min, max) : -clamp((-interpolated) * velocity, min, max);
    }
}
