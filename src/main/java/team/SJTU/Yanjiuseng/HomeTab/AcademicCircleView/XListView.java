package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that asks its listener to refresh when it is pulled down from its top. Loading more is the
 * footer's click in the screens that use it, so onLoadMore is left to them.
 */
public class XListView extends ListView {
	/** How far, in dp, the list must be pulled down from its top to refresh. */
	private static final int PULL_DP = 60;

	private IXListViewListener listener;
	private float downY = -1;
	private boolean refreshing = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/** Watches every touch, also those its rows take, to see a pull from the top. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			boolean atTop = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			float pulled = ev.getRawY() - downY;
			if (downY >= 0 && atTop && !refreshing && listener != null
					&& pulled > PULL_DP * getResources().getDisplayMetrics().density) {
				refreshing = true;
				listener.onRefresh();
			}
			downY = -1;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Ends a refresh: the next pull refreshes again. */
	public void stopRefresh() {
		refreshing = false;
	}

	/** Ends a load of more items; the footer's click starts those, so there is no state to reset. */
	public void stopLoadMore() {
	}
}
