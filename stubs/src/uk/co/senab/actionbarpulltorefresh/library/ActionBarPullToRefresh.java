/*
 * Stand-in for ActionBar-PullToRefresh's setup builder, which no registry here serves. It puts the
 * layout in place of the group's children, which move into it, and names the views a pull starts on.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {

        private ViewGroup group;
        private View[] pullableViews = new View[0];
        private OnRefreshListener listener;

        public SetupWizard insertLayoutInto(ViewGroup group) {
            this.group = group;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            while (group.getChildCount() > 0) {
                View child = group.getChildAt(0);
                group.removeViewAt(0);
                layout.addView(child, child.getLayoutParams());
            }
            group.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setUp(pullableViews, listener);
        }
    }
}
