/*
 * Stand-in for the pull-to-refresh library's refresh listener (nothing serves the library).
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
