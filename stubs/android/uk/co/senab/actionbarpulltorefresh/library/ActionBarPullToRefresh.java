/*
 * Stand-in for the pull-to-refresh library's set-up builder (nothing serves the library): hands the
 * header layout and the listener to a PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private Options options = new Options();
        private OnRefreshListener listener;

        public SetupWizard options(Options options) {
            this.options = options;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(options.headerLayout, listener);
        }
    }
}
