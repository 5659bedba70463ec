/*
 * Stand-in for ActionBar-PullToRefresh's refresh listener, which no registry here serves.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
