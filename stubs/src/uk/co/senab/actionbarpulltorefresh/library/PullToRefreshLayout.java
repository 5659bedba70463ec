/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, which no registry here serves. A
 * downward drag that starts on a pullable view scrolled to its top, and goes farther than a few
 * touch slops, calls the listener once for that gesture. It draws no header.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private final int pullDistance;
    private View[] pullableViews = new View[0];
    private OnRefreshListener listener;
    private View pulledView;
    private float startY;

    public PullToRefreshLayout(Context context) {
        super(context);
        pullDistance = 4 * ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setUp(View[] pullableViews, OnRefreshListener listener) {
        this.pullableViews = pullableViews;
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pulledView = pullableViewAt((int) event.getX(), (int) event.getY());
            startY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulledView != null
                && event.getY() - startY >= pullDistance) {
            View view = pulledView;
            pulledView = null;
            listener.onRefreshStarted(view);
            // The rest of the gesture no longer reaches the pulled view.
            return true;
        }
        return false;
    }

    private View pullableViewAt(int x, int y) {
        Rect bounds = new Rect();
        for (View view : pullableViews) {
            if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                view.getDrawingRect(bounds);
                offsetDescendantRectToMyCoords(view, bounds);
                if (bounds.contains(x, y)) {
                    return view;
                }
            }
        }
        return null;
    }
}
