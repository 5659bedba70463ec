/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, which no registry here serves. The
 * app only names the type; it is a plain FrameLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    public PullToRefreshLayout(Context context) {
        super(context);
    }
}
