/*
 * Stand-in for the pull-to-refresh library's layout (nothing serves the library): a FrameLayout
 * that, pulled down while its list is at the top, shows the header layout and calls the listener.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private static final int PULL_DISTANCE_DP = 64;

    private View header;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY = -1;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(int headerLayout, OnRefreshListener listener) {
        this.listener = listener;
        if (header != null) {
            removeView(header);
        }
        header = LayoutInflater.from(getContext()).inflate(headerLayout, this, false);
        addView(header);
        header.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (header != null) {
            header.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    private boolean listAtTop() {
        View child = getChildAt(0);
        if (child instanceof AbsListView) {
            AbsListView list = (AbsListView) child;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = listAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (startY >= 0 && !refreshing && event.getY() - startY > distance) {
                    startY = -1;
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefreshStarted(this);
                    }
                    return true;
                }
                break;
            default:
                startY = -1;
        }
        return false;
    }
}
