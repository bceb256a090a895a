/*
 * Accessibility delegate whose behavior is chosen by kind. Kind 0 presents a NestedScrollView host
 * as a ScrollView. Its events carry the scroll position and range, its node info is marked
 * scrollable with entries added for each direction it can still move, and scroll actions move it
 * by one visible page. Kinds 1 and above 2 clear the node's collection info and kind 2 marks the
 * node not scrollable. Every kind other than 0 leaves events and actions to the superclass.
 */
package app.widget.scroll;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollViewAccessibilityDelegate extends J.b_2 {
    public final int kind;

    public ScrollViewAccessibilityDelegate(int kind) {
        this.kind = kind;
    }

    @Override // J.b_2
    public void c(View host, AccessibilityEvent event) {
        switch (this.kind) {
            case 0:
                super.c(host, event);
                NestedScrollView scrollView = (NestedScrollView) host;
                event.setClassName(ScrollView.class.getName());
                event.setScrollable(scrollView.getScrollRange() > 0);
                event.setScrollX(scrollView.getScrollX());
                event.setScrollY(scrollView.getScrollY());
                event.setMaxScrollX(scrollView.getScrollX());
                // The Y maximum is the scroll range, so accessibility services see how far the
                // content can move.
                event.setMaxScrollY(scrollView.getScrollRange());
                return;
            default:
                super.c(host, event);
                return;
        }
    }

    @Override // J.b_2
    public final void d(View host, K.i_2 info) {
        switch (this.kind) {
            case 0:
                this.a.onInitializeAccessibilityNodeInfo(host, info.a);
                NestedScrollView nestedScrollView = (NestedScrollView) host;
                info.a.setClassName(ScrollView.class.getName());
                // A disabled view, or one with no scroll range, gets no scroll entries and is not
                // marked scrollable here.
                if (nestedScrollView.isEnabled()) {
                    int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        info.a.setScrollable(true);
                        // Two entries are added while the view is scrolled below its top and two
                        // more while it is short of the range, so a view in the middle gets all
                        // four.
                        if (nestedScrollView.getScrollY() > 0) {
                            info.b(K.e_2.g);
                            info.b(K.e_2.k);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            info.b(K.e_2.f);
                            info.b(K.e_2.l);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                this.a.onInitializeAccessibilityNodeInfo(host, info.a);
                info.a.setCollectionInfo(null);
                return;
            case 2:
                this.a.onInitializeAccessibilityNodeInfo(host, info.a);
                info.a.setScrollable(false);
                return;
            default:
                this.a.onInitializeAccessibilityNodeInfo(host, info.a);
                info.a.setCollectionInfo(null);
                return;
        }
    }

    @Override // J.b_2
    public boolean g(View host, int action, Bundle args) {
        int targetScrollY;
        switch (this.kind) {
            case 0:
                if (super.g(host, action, args)) {
                    return true;
                }
                NestedScrollView nestedScrollView = (NestedScrollView) host;
                if (!nestedScrollView.isEnabled()) {
                    return false;
                }
                int height = nestedScrollView.getHeight();
                Rect rect = new Rect();
                // For an untransformed view that is partly on screen, a page is the visible height
                // rather than the full height, so a clipped view does not jump past content the
                // user never saw.
                if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
                    height = rect.height();
                }
                // 4096 and 8192 are the scroll-forward and scroll-backward action ids, handled
                // together with the down and up action ids.
                if (action == 4096 || action == android.R.id.accessibilityActionScrollDown) {
                    int viewportHeight = height - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                    // Targets one viewport further, capped at the range. From scrollY 900 with a
                    // 600 viewport and range 1200, the target is 1200 and the dy passed to u is
                    // 300; the dx brings X back to 0.
                    targetScrollY = Math.min(nestedScrollView.getScrollY() + viewportHeight, nestedScrollView.getScrollRange());
                    if (targetScrollY != nestedScrollView.getScrollY()) {
                        nestedScrollView.u(0 - nestedScrollView.getScrollX(), targetScrollY - nestedScrollView.getScrollY(), true);
                        return true;
                    }
                } else {
                    if (action != 8192 && action != android.R.id.accessibilityActionScrollUp) {
                        return false;
                    }
                    int viewportHeight = height - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                    // Floors at 0, so from 200 with a 600 viewport the target is 0 and dy is -200.
                    // At either limit the target equals scrollY and the action returns false.
                    targetScrollY = Math.max(nestedScrollView.getScrollY() - viewportHeight, 0);
                    if (targetScrollY != nestedScrollView.getScrollY()) {
                        nestedScrollView.u(0 - nestedScrollView.getScrollX(), targetScrollY - nestedScrollView.getScrollY(), true);
                        return true;
                    }
                }
                return false;
        }
        return super.g(host, action, args);
    }
}
